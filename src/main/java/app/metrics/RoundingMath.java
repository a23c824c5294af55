/*
 * Passes a float unchanged to MathCore.roundToInt and returns its int result.
 */
package app.metrics;

public final class RoundingMath extends MathCore {

    public static int roundToInt(float val) {
        return MathCore.roundToInt(val);
    }
}
