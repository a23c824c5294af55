/*
 * Checks MathUtils's clamps and int progressions by their results. Clamps pull a value into
 * inclusive bounds and refuse bounds given high before low. Progressions are read out into lists:
 * they count down with both ends included, while spans count up with the upper end excluded,
 * including at the two ends of the int range.
 */
package app.mathops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MathUtilsTest {

    /**
     * Drains any iterable into a list in iteration order, so a whole progression is compared with
     * one assertEquals; an empty progression gives an empty list.
     */
    private static List<Integer> read(Iterable<Integer> steps) {
        List<Integer> values = new ArrayList<>();
        steps.forEach(values::add);
        return values;
    }

    @Test
    public void clamps() {
        assertEquals(5, MathUtils.clampMin(3, 5));
        assertEquals(7, MathUtils.clampMin(7, 5));
        assertEquals(5, MathUtils.clampMax(7, 5));
        assertEquals(3, MathUtils.clampMax(3, 5));
        assertEquals(0, MathUtils.clampInt(-4, 0, 10));
        assertEquals(10, MathUtils.clampInt(12, 0, 10));
        assertEquals(6, MathUtils.clampInt(6, 0, 10));
        assertEquals(1f, MathUtils.clampFloat(1.5f, 0f, 1f), 0f);
        assertEquals(0.25f, MathUtils.clampFloat(0.25f, 0f, 1f), 0f);
        // Equal bounds still form a range of one value: 9 clamps to 3.
        assertEquals(3, MathUtils.clampInt(9, 3, 3));
    }

    @Test
    public void reversedClampBoundsAreRefused() {
        // High then low is an empty range, and both the int and the float clamp throw on it.
        assertThrows(IllegalArgumentException.class, () -> MathUtils.clampInt(1, 10, 0));
        assertThrows(IllegalArgumentException.class, () -> MathUtils.clampFloat(1f, 1f, 0f));
    }

    @Test
    public void progressionsCountDownAndSpansCountUp() {
        assertEquals(Arrays.asList(3, 2, 1, 0), read(MathUtils.progressionBetween(3, 0)));
        assertEquals(Arrays.asList(4), read(MathUtils.progressionBetween(4, 4)));
        assertEquals(Arrays.asList(-2, -1, 0, 1), read(MathUtils.spanBetween(-2, 2)));
        // With the upper end excluded, a span ending at the largest int holds only MAX_VALUE - 1,
        // with no wrap past the top.
        assertEquals(Arrays.asList(Integer.MAX_VALUE - 1), read(MathUtils.spanBetween(Integer.MAX_VALUE - 1, Integer.MAX_VALUE)));
        // Counting down to the smallest int stops there and does not wrap round to the largest.
        assertEquals(Arrays.asList(Integer.MIN_VALUE + 1, Integer.MIN_VALUE), read(MathUtils.progressionBetween(Integer.MIN_VALUE + 1, Integer.MIN_VALUE)));
    }

    @Test
    public void emptyProgressionsAndSpans() {
        assertEquals(List.of(), read(MathUtils.progressionBetween(0, 3)));
        assertEquals(List.of(), read(MathUtils.spanBetween(5, 5)));
        assertEquals(List.of(), read(MathUtils.spanBetween(5, 2)));
        // MIN_VALUE as the excluded end leaves no int below it, so the span is empty.
        assertEquals(List.of(), read(MathUtils.spanBetween(0, Integer.MIN_VALUE)));
    }
}
