/*
 * Tests the animation manager by driving time by hand: frames() moves Robolectric's system clock
 * 20 ms and runs one manager pass, count times over. One test checks that a cubic ease-out scale
 * tween is past its linear midpoint halfway through, ends exactly on its target values, stops, and
 * fires its start and stop listeners once each. The other checks that stopping all animations puts
 * a fade at its end value at once, and that later frames leave it there.
 */
package com.amazon.gallery.foundation.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.gallery.foundation.gfx.drawable.ImageDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnimManagerTest {
    /**
     * Records listener calls in order, so the final string shows both their count and their order.
     */
    private final StringBuilder events = new StringBuilder();

    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            // The manager is a singleton, so every animation started in a test is stepped by these
            // passes.
            AnimManager.getInstance().run();
        }
    }

    @Test
    public void tweensEaseOutToTheirEndValuesAndStop() {
        ImageDrawable drawable = new ImageDrawable();
        ScaleAnim scale = new ScaleAnim(drawable, 200, new float[] {1, 1, 1}, new float[] {2, 3, 1}, TweenType.EASEOUT_CUBIC);
        scale.listener = new AnimationListener() {
            @Override
            public void onStart() {
                events.append("start ");
            }

            @Override
            public void onStop() {
                events.append("stop");
            }
        };
        scale.start();
        frames(6);
        // 100 of 200 ms: eased out, it is past the linear midpoint of 1.5.
        assertTrue(drawable.getScale()[0] > 1.8f && drawable.getScale()[0] < 2);
        // 16 frames in all are 320 ms of clock, well past the 200 ms tween.
        frames(10);
        // The end values must be hit exactly, with zero tolerance, not merely approached.
        assertArrayEquals(new float[] {2, 3, 1}, drawable.getScale(), 0);
        assertTrue(scale.isStopped());
        // Each callback fired once, start before stop.
        assertEquals("start stop", events.toString());
    }

    @Test
    public void stoppingAllAnimationsLeavesThemAtTheirEnd() {
        ImageDrawable drawable = new ImageDrawable();
        DrawableAlphaAnim fade = new DrawableAlphaAnim(drawable, 1000, 1, 0);
        fade.start();
        frames(5);
        // After five frames the fade is only partway from 1 to 0.
        assertEquals(0.92f, drawable.getAlpha(), 0.001f);
        // Stopping puts the alpha at its end value straight away, without waiting for another
        // frame.
        AnimManager.getInstance().stopAllAnimations();
        assertEquals(0, drawable.getAlpha(), 0);
        // Later frames must neither move the alpha again nor restart the fade.
        frames(5);
        assertTrue(fade.isStopped());
        assertEquals(0, drawable.getAlpha(), 0);
    }
}
