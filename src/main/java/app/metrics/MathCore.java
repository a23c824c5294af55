package app.metrics;

/**
 * The rounding that RoundingMath passes its calls on to.
 */
public class MathCore {

    /**
     * Halves round up, as Math.round does; NaN has no nearest int.
     */
    public static int roundToInt(float val) {
        if (Float.isNaN(val)) {
            throw new IllegalArgumentException("NaN cannot be rounded to an int");
        }
        // Ties go towards positive infinity: 2.5 gives 3, and -2.5 gives -2.
        return Math.round(val);
    }
}
