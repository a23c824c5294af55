package app.mathops;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The ints from first towards last, both included, step apart; empty when first lies past last in
 * the step's direction.
 */
public class IntSteps implements Iterable<Integer> {

    private final int first;
    private final int last;
    private final int step;

    IntSteps(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            // Always starts at first; hasNext alone decides whether it is ever yielded.
            private int next = first;
            // Decided once up front, so an empty progression yields nothing, not even first.
            private boolean hasNext = step > 0 ? first <= last : first >= last;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public Integer next() {
                if (!hasNext) {
                    throw new NoSuchElementException();
                }
                int value = next;
                // Computed in long, so a step past either end of int ends the progression.
                long following = (long) value + step;
                // Reaching last exactly keeps hasNext, so last itself comes next: 3 down to 0
                // yields 3, 2, 1, 0.
                if (step > 0 ? following > last : following < last) {
                    hasNext = false;
                } else {
                    // Cast back only once it is known to lie within last, so it fits an int.
                    next = (int) following;
                }
                return value;
            }
        };
    }
}
