/*
 * Pan-zoom animation that, when startPaused is set, runs one superclass update, then clears the
 * flag and pauses, so the pause happens only once.
 */
package com.amazon.gallery.framework.gallery.anim;

import com.amazon.gallery.foundation.anim.PanZoomAnim;

public final class PanZoomImageAnim extends PanZoomAnim {
    public boolean startPaused;

    @Override
    public final void onUpdate(long progress) {
        super.onUpdate(progress);
        if (this.startPaused) {
            this.startPaused = false;
            pause();
        }
    }
}
