package app.mathops;

/**
 * The clamps and int progressions that MathUtils passes its calls on to.
 */
public class MathBase {

    public static int clampMin(int val, int min) {
        return Math.max(val, min);
    }

    public static int clampMax(int val, int max) {
        return Math.min(val, max);
    }

    /**
     * Bounds with a greater than b are an empty range, which holds no value.
     */
    public static float clampFloat(float val, float a, float b) {
        if (a > b) {
            throw new IllegalArgumentException("empty range [" + a + ", " + b + "]");
        }
        // Max before min: a value below a becomes a, above b becomes b, and a == b always gives a.
        return Math.min(Math.max(val, a), b);
    }

    public static int clampInt(int val, int a, int b) {
        if (a > b) {
            throw new IllegalArgumentException("empty range [" + a + ", " + b + "]");
        }
        return Math.min(Math.max(val, a), b);
    }

    /**
     * Counts down from from to to, both included; empty when from is below to.
     */
    public static IntSteps progressionBetween(int from, int to) {
        // Step -1 makes it inclusive of both ends: progressionBetween(3, 0) yields 3, 2, 1, 0.
        return new IntSteps(from, to, -1);
    }

    /**
     * Counts up from from to to, to excluded; empty when to is not above from.
     */
    public static IntSpan spanBetween(int from, int to) {
        if (to == Integer.MIN_VALUE) {
            // No int lies below it, and to - 1 would wrap around to the largest int.
            return new IntSpan(0, -1);
        }
        // to - 1 turns the excluded end into an included last: spanBetween(-2, 2) yields -2 to 1.
        return new IntSpan(from, to - 1);
    }
}
