// Stand-in for android.util.FloatMath, which the platform removed in API 23: float versions of
// java.lang.Math functions.
package android.util;

public class FloatMath {

    private FloatMath() {
    }

    public static float ceil(float value) {
        return (float) Math.ceil(value);
    }
}
