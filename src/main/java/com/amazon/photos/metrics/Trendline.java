/*
 * Keeps a bounded list of per-period samples for one metric, plus the paint and label used to draw
 * it. Each call to mergeMetrics or tick appends exactly one sample, so calling one of them once
 * per period keeps lines of different metrics the same length.
 */
package com.amazon.photos.metrics;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The recent history of one published metric: one sample per sampling period, holding the
 * smallest, largest and average value published in it, or none. The oldest samples are dropped
 * once it holds its capacity.
 */
public class Trendline {

    /**
     * The values of one sampling period; all zero when none were published.
     */
    public static class Sample {
        public final int min;
        public final int max;
        public final int avg;

        Sample(final int min, final int max, final int avg) {
            this.min = min;
            this.max = max;
            this.avg = avg;
        }
    }

    private static final Sample EMPTY = new Sample(0, 0, 0);

    private final int capacity;
    private final List<Sample> samples = new ArrayList<>();
    private final Paint paint = new Paint();
    private String label = "";

    /**
     * @param capacity the number of samples kept, at least one
     */
    public Trendline(final int capacity) {
        // A capacity of zero or less is raised to one, so add always keeps the newest sample.
        this.capacity = Math.max(1, capacity);
        paint.setAntiAlias(true);
        paint.setTextSize(18.0f);
    }

    /**
     * Adds a sample of the values published under the name in the last period.
     */
    public void mergeMetrics(final String name, final List<Integer> values) {
        if (values.isEmpty()) {
            tick();
            return;
        }
        // Summed in a long so that values near Integer.MAX_VALUE don't overflow; the average
        // truncates, so values 1 and 2 average to 1.
        long sum = 0;
        for (final int value : values) {
            sum += value;
        }
        final int avg = (int) (sum / values.size());
        add(new Sample(Collections.min(values), Collections.max(values), avg));
        label = name + ": " + avg;
        // The hue comes from the name's hash with the sign bit cleared, which gives 0 to 359, so a
        // metric keeps the same colour on every merge.
        paint.setColor(Color.HSVToColor(new float[] {(name.hashCode() & 0x7fffffff) % 360, 0.8f, 1.0f}));
    }

    /**
     * Adds an empty sample for a period in which nothing was published.
     */
    public void tick() {
        add(EMPTY);
    }

    /**
     * @return whether every sample kept is empty.
     */
    public boolean isEmpty() {
        for (final Sample sample : samples) {
            // Compared by identity with the shared EMPTY, so a sample of real zeros counts as
            // data; a line with no samples at all also reads as empty.
            if (sample != EMPTY) {
                return false;
            }
        }
        return true;
    }

    public Paint getPaint() {
        return paint;
    }

    public String getLabel() {
        return label;
    }

    /**
     * @return the samples, oldest first.
     */
    public List<Sample> getSamples() {
        // The live list, not a copy; it changes as samples are added.
        return samples;
    }

    /**
     * @return the largest value of the samples, at least 1.
     */
    public int getMax() {
        int max = 1;
        for (final Sample sample : samples) {
            max = Math.max(max, sample.max);
        }
        return max;
    }

    private void add(final Sample sample) {
        samples.add(sample);
        while (samples.size() > capacity) {
            samples.remove(0);
        }
    }
}
