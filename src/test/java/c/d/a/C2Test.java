/*
 * Checks that c_2.a follows the Collection.toArray(T[]) contract: an array that is big enough is
 * filled and returned itself, with null written just after the last item when a slot remains, and
 * an array that is too small is left untouched while a new array of its runtime component type is
 * returned.
 */
package c.d.a;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class C2Test {
    private static final List<String> ITEMS = Arrays.asList("a", "b", "c");

    @Test
    public void copiesIntoTheGivenArrayWithANullAfterTheLastItemWhenThereIsRoom() {
        String[] roomy = {"x", "x", "x", "x", "x"};
        assertSame(roomy, c_2.a(ITEMS, roomy));
        // Five slots for three items: slot 3 becomes null and slot 4 keeps its x.
        assertArrayEquals(new String[] {"a", "b", "c", null, "x"}, roomy);

        String[] exact = new String[3];
        assertSame(exact, c_2.a(ITEMS, exact));
        assertArrayEquals(ITEMS.toArray(), exact);
    }

    @Test
    public void copiesIntoANewArrayOfTheSameComponentTypeWhenTooSmall() {
        String[] small = {"x"};
        Object[] result = c_2.a(ITEMS, small);
        assertEquals(String[].class, result.getClass());
        assertArrayEquals(ITEMS.toArray(), result);
        assertArrayEquals(new String[] {"x"}, small);
    }

    @Test
    public void anEmptyCollectionOnlyMarksTheFirstSlot() {
        String[] array = {"x", "x"};
        assertSame(array, c_2.a(Collections.emptyList(), array));
        assertArrayEquals(new String[] {null, "x"}, array);
    }
}
