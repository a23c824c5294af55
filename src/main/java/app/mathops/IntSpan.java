package app.mathops;

/**
 * The ints from first up to last, both included.
 */
public class IntSpan extends IntSteps {

    /**
     * A step of 1; a last below first gives an empty span.
     */
    IntSpan(int first, int last) {
        super(first, last, 1);
    }
}
