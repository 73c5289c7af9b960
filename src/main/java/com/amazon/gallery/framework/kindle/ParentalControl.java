/*
 * Contract for parental-control checks on an activity: three queries report whether the app,
 * messaging or social networking is blocked, and three methods show the matching prompt.
 */
package com.amazon.gallery.framework.kindle;

import android.app.Activity;

public interface ParentalControl {

    public boolean isBlocked(Activity activity);

    public boolean isMessagingBlocked(Activity activity);

    public boolean isSocialNetworkingBlocked(Activity activity);

    public void promptAndFinish(Activity activity);

    public void promptSocialNetworkingBlocked(Activity activity);

    public void promptMessagingBlocked(Activity activity);
}
