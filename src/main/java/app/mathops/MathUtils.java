/*
 * Static helpers, each passing its arguments unchanged to the same-named static method of MathBase
 * and returning that result.
 */
package app.mathops;

public final class MathUtils extends MathBase {

    public static int clampMin(int val, int min) {
        // The MathBase qualifier is needed; unqualified, the call would resolve to this hiding
        // method and recurse forever.
        return MathBase.clampMin(val, min);
    }

    public static int clampMax(int val, int max) {
        return MathBase.clampMax(val, max);
    }

    public static float clampFloat(float val, float a, float b) {
        return MathBase.clampFloat(val, a, b);
    }

    public static int clampInt(int val, int a, int b) {
        return MathBase.clampInt(val, a, b);
    }

    public static IntSteps progressionBetween(int from, int to) {
        return MathBase.progressionBetween(from, to);
    }

    public static IntSpan spanBetween(int from, int to) {
        return MathBase.spanBetween(from, to);
    }
}
