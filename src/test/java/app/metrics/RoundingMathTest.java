/*
 * Checks that rounding gives the nearest int, with halves going up towards positive infinity (2.5
 * to 3, -2.5 to -2), and that NaN is refused with an exception.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RoundingMathTest {

    @Test
    public void roundsToTheNearestInt() {
        assertEquals(2, RoundingMath.roundToInt(1.6f));
        assertEquals(1, RoundingMath.roundToInt(1.4f));
        assertEquals(3, RoundingMath.roundToInt(2.5f));
        assertEquals(-2, RoundingMath.roundToInt(-2.5f));
    }

    @Test
    public void nanHasNoNearestInt() {
        assertThrows(IllegalArgumentException.class, () -> RoundingMath.roundToInt(Float.NaN));
    }
}
