/*
 * Maps each screensaver style name to a factory whose get builds a new instance on every call. The
 * manager picks the constant with valueOf on the style's string and uses EMPTY as its placeholder.
 */
package com.amazon.gallery.framework.screensaver;

public enum ScreenSaverType {

    DISSOLVE {
        @Override
        public final InteractiveScreenSaver get() {
            return new DissolveScreenSaver();
        }
    }, PANZOOM {
        @Override
        public final InteractiveScreenSaver get() {
            return new PanZoomScreenSaver();
        }
    }, MOSAIC {
        @Override
        public final InteractiveScreenSaver get() {
            return new MosaicScreenSaver();
        }
    }, EMPTY {
        @Override
        public final InteractiveScreenSaver get() {
            return new EmptyScreenSaver();
        }
    };

    public abstract InteractiveScreenSaver get();
}
