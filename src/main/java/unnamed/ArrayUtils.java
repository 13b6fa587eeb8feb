package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Array helpers for the list adapters.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Copies the values, in order, into a new modifiable list; for example the colour array of a
     * resource into the list the adapters pick initials colours from.
     */
    public static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<Integer>(values.length);
        for (int value : values) {
            list.add(value);
        }
        return list;
    }
}
