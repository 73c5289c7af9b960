package com.amazon.gallery.foundation.touch.gestures.velocity;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import com.amazon.gallery.foundation.utils.DebugAssert;

public class ScrollFrictionModel {
    private static final String TAG = ScrollFrictionModel.class.getName();

    /**
     * Only read in debug builds. Release builds always apply friction.
     */
    public static boolean FRICTION_ENABLED = true;

    private float scrollFrictionFactor;
    private final float xdpi, ydpi;

    public ScrollFrictionModel(Context context, float defaultScrollFriction) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        xdpi = metrics.xdpi;
        ydpi = metrics.ydpi;
        scrollFrictionFactor = defaultScrollFriction;
    }

    /**
     * Calculates the scroll distance in pixels for the given finger velocities.
     */
    final public PointF calculateDistance(final float xVelocity, final float yVelocity, Direction direction) {
        PointF out = new PointF();

        // We calculate the distance by thinking about a "virtual velocity" defined
        // by the finger's velocity.  This is a very rudimentary vector math function
        // to perform several sub tasks.
        // 1) distance from the equations of motion:
        //     d = initialVelocity^2 / (2 * acceleration)
        // 2) given the DPI but each dimension and velocity, first normalize the velocity, and then
        //    normalize the final distance to the DPI.

        double vx, vy;
        // Converts pixels per second to inches per second, so the result does not depend on screen
        // density.
        vx = xVelocity / xdpi;
        vy = yVelocity / ydpi;

        // Squared magnitude of the normalized velocity
        double initialVelocity = 0;
        if (direction == Direction.HORIZONTAL || direction == Direction.BOTH) {
            initialVelocity += vx * vx;
        }

        if (direction == Direction.VERTICAL || direction == Direction.BOTH) {
            initialVelocity += vy * vy;
        }

        // A squared speed below 0.0125² means under 0.0125 inches per second, and this returns (0,
        // 0).
        if (initialVelocity < 0.00015625) {
            // no velocity, no distance...
            return out;
        }

        // 1)
        // d = initialVelocity^2 / (2 * acceleration)
        double distance = initialVelocity;
        // The deceleration is gravity scaled by the friction factor. For example, 1600 px/s at 320
        // dpi is 5 in/s, so 25 / (2·386.09·0.01) ≈ 3.24. Dividing by 5 gives ≈ 0.65 in, which is ≈
        // 207 px.
        distance /= 2 * (DEVICEFRICTIONCONST * scrollFrictionFactor);

        if (distance > 30.35) {
            distance /= 10; // Attempt to normalize the friction distance
        } else {
            distance /= 5;
        }

        // 2)
        switch (direction) {
            case BOTH:
                // The distance is split along the unit velocity vector, then each axis is
                // converted back to pixels with its own dpi.
                final double magnitude = Math.sqrt(initialVelocity);
                out.x = (float) ((vx / magnitude) * distance * xdpi);
                out.y = (float) ((vy / magnitude) * distance * ydpi);
                break;
            case HORIZONTAL:
                // Single-axis results take their sign from that axis's velocity only.
                out.x = (float) (distance * xdpi) * Math.signum(xVelocity);
                break;
            case VERTICAL:
                out.y = (float) (distance * ydpi) * Math.signum(yVelocity);
                break;
            default:
                break;
        }

        // if we get tiny distances, just zero the whole out point out
        if (Math.abs(out.x) < 1.0f && Math.abs(out.y) < 1.0f) {
            out.set(0, 0);
        }

        return out;
    }

    /**
     * Mutates both points. Each call moves 10% of the remaining distance into scrollDistance, so
     * remaining decays geometrically, for example 100, 90, 81. In a debug build with friction
     * disabled, remaining is not reduced and the same step repeats.
     */
    public static void applyFriction(PointF remainingDistance, PointF scrollDistance) {
        scrollDistance.x = remainingDistance.x * FRICTION;
        scrollDistance.y = remainingDistance.y * FRICTION;
        if (!DebugAssert.isDebugBuild || FRICTION_ENABLED) {
            remainingDistance.x -= scrollDistance.x;
            remainingDistance.y -= scrollDistance.y;
        }
    }

    public enum Direction {
        HORIZONTAL, VERTICAL, BOTH
    }

    private static final float FRICTION = 0.1f;
    private static final double DEVICEFRICTIONCONST = 386.08781686782834; // acceleration due to gravity (inches/second^2)
}
