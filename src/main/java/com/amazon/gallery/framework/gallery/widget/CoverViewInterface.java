/*
 * Contract for building a cover view for a holder at a given size.
 */
package com.amazon.gallery.framework.gallery.widget;

import android.content.Context;
import android.view.View;

public interface CoverViewInterface {
    public View createCoverView(Context context, ViewHolder holder, int size);
}
