/*
 * Builds a media item action for an activity. The clipboard send action gets its constructor
 * arguments from the activity's application beans: network connectivity, demo manager, share
 * store, REST client and disk store. Any other class goes to the framework's createAction.
 */
package com.amazon.gallery.thor.app.actions;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.framework.gallery.actions.MediaItemAction;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.action.ActionFactory;
import com.amazon.gallery.thor.nitro.SendToClipboardAction;

/**
 * The framework's actions, and this device's copy to the clipboard.
 */
public class ThorActionFactory extends ActionFactory {

    public static MediaItemAction createThorAction(BeanAwareActivity activity, Class<? extends MediaItemAction> actionClass) {
        // Compared by class identity, so a subclass of SendToClipboardAction falls through to the
        // framework's factory.
        if (actionClass == SendToClipboardAction.class) {
            return new SendToClipboardAction(activity, activity.getApplicationBean(Keys.NETWORK_CONNECTIVITY),
                    activity.getApplicationBean(Keys.DEMO_MANAGER), activity.getApplicationBean(Keys.SHARE_STORE),
                    activity.getApplicationBean(Keys.REST_CLIENT), activity.getApplicationBean(Keys.DISK_STORE));
        }
        return createAction(activity, actionClass);
    }
}
