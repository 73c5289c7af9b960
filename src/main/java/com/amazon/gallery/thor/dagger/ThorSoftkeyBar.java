/*
 * Adapts the platform softkey bar to the gallery's softkey interface. Key codes are converted with
 * ThorSoftkeyAdapter before they reach the platform bar. Gallery listeners are wrapped in platform
 * listener objects that forward each callback unchanged.
 */
package com.amazon.gallery.thor.dagger;

import com.amazon.android.softkey.SoftkeyBar;
import com.amazon.android.softkey.SoftkeyBarListener;
import com.amazon.android.softkey.SoftkeyListener;
import com.amazon.gallery.framework.kindle.amazon.GallerySoftkeyBar;
import com.amazon.gallery.framework.kindle.amazon.GallerySoftkeyBarListener;
import com.amazon.gallery.framework.kindle.amazon.GallerySoftkeyListener;

public final class ThorSoftkeyBar implements GallerySoftkeyBar {

    private final SoftkeyBar softkeyBar;

    public ThorSoftkeyBar(final SoftkeyBar softkeyBar) {
        this.softkeyBar = softkeyBar;
    }

    @Override
    public final void addSoftkey(final int keyCode) {
        // Converts the gallery key code to the platform code before adding it.
        softkeyBar.addSoftkey(ThorSoftkeyAdapter.getAmazonSoftkey(keyCode));
    }

    @Override
    public final void addSoftkey(final int keyCode, final int iconId) {
        softkeyBar.addSoftkey(ThorSoftkeyAdapter.getAmazonSoftkey(keyCode), iconId);
    }

    @Override
    public final void setSoftkeyListener(final GallerySoftkeyListener listener) {
        // Each call installs a new wrapper. The click result is passed back as is, so the gallery
        // listener decides whether the click was consumed.
        softkeyBar.setSoftkeyListener(new SoftkeyListener() {
            @Override
            public boolean onSoftkeyClicked(final int keyCode) {
                return listener.onSoftkeyClicked(keyCode);
            }
        });
    }

    @Override
    public final void removeAll() {
        softkeyBar.removeAll();
    }

    @Override
    public final void setSoftkeyBarListener(final GallerySoftkeyBarListener listener) {
        // Null is passed through as null rather than wrapped, so callers can clear the listener.
        if (listener != null) {
            softkeyBar.setSoftkeyBarListener(new SoftkeyBarListener() {
                @Override
                public final void onSoftkeyBarCollapsed() {
                    listener.onSoftkeyBarCollapsed();
                }

                @Override
                public final void onSoftkeyBarExpanded() {
                    listener.onSoftkeyBarExpanded();
                }
            });
        } else {
            softkeyBar.setSoftkeyBarListener(null);
        }
    }
}
