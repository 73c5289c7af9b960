/*
 * Holds ring-buffer state for a moving average of frame times: 11 slots and the last mean all
 * start at 16, and MosaicPageScrollAnim reads and advances these fields directly.
 */
package com.amazon.gallery.framework.gallery.anim;

public final class LowPassFilterLong {
    int currentIndex;
    int numHistory;
    long[] pastFrames;
    long lastMean;

    public LowPassFilterLong() {
        this.currentIndex = 0;
        this.numHistory = 0;
        this.lastMean = 0;
        this.lastMean = 16;
        this.numHistory = 11;
        this.pastFrames = new long[this.numHistory];
        for (int i = 0; i < this.numHistory; i++) {
            this.pastFrames[i] = 16;
        }
    }
}
