/*
 * Builds new collections: a copy of a string list with one item appended, and an EnumSet of given
 * constants.
 */
package torrotro.util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class CollectionHelper {

    /**
     * A new list: the list's items, then the item.
     */
    public static List<String> concat(List<String> list, String item) {
        // Copying leaves the caller's list unchanged.
        List<String> result = new ArrayList<>(list);
        result.add(item);
        return result;
    }

    @SafeVarargs
    public static <E extends Enum<E>> Set<E> toSet(Class<E> cls, E... items) {
        Set<E> result = EnumSet.noneOf(cls);
        // A null array gives an empty set; a null element makes List.of throw
        // NullPointerException.
        if (items != null) {
            result.addAll(List.of(items));
        }
        return result;
    }
}
