/*
 * Hands its signal managers to SignalReceiver and, once they have been notified, asks the
 * renderer's GLView to redraw, because that view renders only when dirty.
 */
package com.amazon.photos.device.receivers;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.device.managers.SignalManager;
import com.amazon.photos.display.GLView;

public class NetworkStateReceiver extends SignalReceiver {
    public NetworkStateReceiver(SignalManager... signalManagers) {
        super(signalManagers);
    }

    @Override
    public void onBeforeManagersNotified() {
    }

    @Override
    public void onAfterManagersNotified() {
        GLView view = GlobalScope.getInstance().createRenderer().getGLView();
        // The renderer may not have a view yet, in which case nothing is redrawn.
        if (view != null) {
            view.requestRender();
        }
    }
}
