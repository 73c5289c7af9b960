package com.amazon.gallery.framework.gallery.view;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is responsible for managing dragDx and dragDY.
 */
public class DragState {
    private static final String TAG = DragState.class.getName();
    private final Runnable dragRunnable;

    private final ViewManager viewManager;

    /**
     * Each delta is kept as the int bits of a float so it can live in an AtomicInteger; bits of 0
     * read back as 0.0f.
     */
    private final AtomicInteger currentDX;
    private final AtomicInteger currentDY;
    private final AtomicBoolean scheduled;
    private final AtomicBoolean spinLock;

    private final float[] change;

    /**
     * Contains states for drag
     * @param viewManager
     *         live view manager instance
     */
    public DragState(final ViewManager viewManager) {
        this.dragRunnable = new DragRunnable();
        this.currentDX = new AtomicInteger();
        this.currentDY = new AtomicInteger();
        this.scheduled = new AtomicBoolean(false);
        this.spinLock = new AtomicBoolean(false);
        this.change = new float[2];

        this.viewManager = viewManager;
    }

    /**
     * Sets the latest dx and dy for drag
     *
     * @param dx
     *         change for x
     * @param dy
     *         change for y
     */
    public final void updateDxDy(final float dx, final float dy) {
        // thread safe set the currentDX and currentDY
        try {
            // The spin lock makes the read-add-write of both axes a single step, so getDxDy never
            // takes dx from one update and dy from another.
            while (spinLock.getAndSet(true)) {
                // spin while the dxdy getter is getting the values
            }

            final float oldDX = Float.intBitsToFloat(this.currentDX.get());
            final float oldDY = Float.intBitsToFloat(this.currentDY.get());

            this.currentDX.set(Float.floatToIntBits(oldDX + dx));
            this.currentDY.set(Float.floatToIntBits(oldDY + dy));
        } finally {
            spinLock.set(false);
        }

        // Only the first update after the runnable has drained queues it; later updates just add
        // to the pending deltas.
        if (!scheduled.getAndSet(true)) {
            viewManager.queueEvent(dragRunnable);
        }
    }

    /**
     * tell the player controller drag finished.
     */
    public final void onDragFinished() {
        // Send this to the GL thread
        viewManager.queueEvent(new Runnable() {
            @Override
            public void run() {
                viewManager.getController().onDragFinished();
            }
        });
    }

    private float[] getDxDy() {
        // thread safe getter of the currentDX and currentDY
        try {
            while (spinLock.getAndSet(true)) {
                // spin while the dxdy setter is setting the values
            }

            // Reading resets both accumulators to zero, so each delta reaches onDrag once.
            // Example: updates (3, 1) and (2, -1) before the runnable runs give one onDrag(5, 0).
            this.change[0] = Float.intBitsToFloat(this.currentDX.getAndSet(0));
            this.change[1] = Float.intBitsToFloat(this.currentDY.getAndSet(0));
        } finally {
            spinLock.set(false);
        }

        // Returns the shared array, which the next call overwrites; read both values before
        // calling again.
        return this.change;
    }

    private final class DragRunnable implements Runnable {
        @Override
        public void run() {
            // Keeps draining while deltas arrive during onDrag, so a busy drag is handled in one
            // run rather than requeued.
            do {
                final float[] change = getDxDy();

                viewManager.getController().onDrag(change[0], change[1]);

                if (currentDX.get() == 0 && currentDY.get() == 0) {
                    scheduled.set(false);

                    // we check again in case change was set in the AND block above and it lost scheduled
                    if ((currentDX.get() != 0 || currentDY.get() != 0) && !scheduled.getAndSet(true)) {
                        // we got a change
                        continue;
                    }

                    // we checked and didn't get change
                    break;
                }
            } while (true);
        }
    }
}
