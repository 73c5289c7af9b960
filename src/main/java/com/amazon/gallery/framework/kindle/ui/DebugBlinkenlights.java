package com.amazon.gallery.framework.kindle.ui;

import com.amazon.gallery.foundation.debug.QuadColor;
import com.amazon.gallery.foundation.gfx.FPSTracker;
import com.amazon.gallery.foundation.gfx.Texture;
import com.amazon.gallery.foundation.gfx.drawable.ImageDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Represents functionality that provides a visualization indicating that something we think is
 * happening, is. Displays as several little indicator lights, each inspired
 * by the blinking lights on old-timey computers.
 */
public final class DebugBlinkenlights {
    /**
     * A state tracked by one indicator light.
     */
    public static final class TrackedState {
        /**
         * Interface for performing a conditional check.
         */
        public static interface StateCheck {
            boolean isEnabled();
        }

        /**
         * Used to determine if a light can be turned on.
         */
        public StateCheck stateCheck;

        /**
         * The thread state.
         */
        public Thread.State state;

        /**
         * The display name.
         */
        String name;

        /**
         * The color of the indicator.
         */
        public float[] color;

        public int touchedTime;

        /**
         * True if the indicator is visible.
         */
        public boolean visible;

        /**
         * Creates a new {@link TrackedState} instance.
         *
         * @param name  The display name of the state.
         * @param color The color of the indicator.
         */
        public TrackedState(String name, float[] color) {
            this.name = name;
            this.color = color;
            // A new light starts as WAITING and hidden.
            state = Thread.State.WAITING;
            stateCheck = null;
            visible = false;
        }

        /**
         * Creates a new {@link TrackedState} instance.
         *
         * @param name       The display name of the state.
         * @param color      The color of the indicator.
         * @param stateCheck The callback stateCheck object.
         */
        public TrackedState(String name, float[] color, StateCheck stateCheck) {
            this.name = name;
            this.color = color;
            state = Thread.State.WAITING;
            this.stateCheck = stateCheck;
            visible = false;
        }
    }

    public int updateNumber;

    public Texture indicatorTexture;

    /**
     * Keyed by thread name. Each value is the same object held in stateList, so changes made
     * through the map show in the list.
     */
    public final HashMap<String, TrackedState> threadStates;
    public final List<TrackedState> stateList;
    public final ImageDrawable indicator;

    /**
     * Creates a new {@link DebugBlinkenlights} instance.
     */
    public DebugBlinkenlights() {
        stateList = new ArrayList<TrackedState>();
        threadStates = new HashMap<String, TrackedState>();
        indicator = new ImageDrawable();

        // Lights go into stateList in the order added, with the dropped-frame light first.
        stateList.add(new TrackedState("Dropped Frame", QuadColor.SOLID_RED,
                new TrackedState.StateCheck() {
                    @Override
                    public boolean isEnabled() {
                        // a frame taking longer than 17 ms counts as dropped
                        return FPSTracker.getLastFrameTime() > 17;
                    }
                }));

        trackThread("CMSClient Thread#1", QuadColor.SOLID_ORANGE);
        trackThread("Layout Thread", QuadColor.SOLID_AQUA_MARINE);
        trackThread("ViewManagerLooper", QuadColor.SOLID_PURPLE);
    }

    /**
     * The key is both the map key and display name. Reusing a key replaces the map entry but adds
     * a second list entry.
     */
    private void trackThread(String key, float[] color) {
        final TrackedState state = new TrackedState(key, color);
        threadStates.put(key, state);
        stateList.add(state);
    }
}
