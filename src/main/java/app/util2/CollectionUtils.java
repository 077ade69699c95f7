/*
 * Static collection helpers: a null-or-empty test, and a bracketed, comma-separated string built
 * from each element's toString.
 */
package app.util2;

import java.util.Collection;

public final class CollectionUtils {
    public static boolean isEmpty(Collection list) {
        return (list == null || list.isEmpty());
    }

    public static <T> String join(Collection<T> list) {
        StringBuilder result = new StringBuilder();
        result.append("[");
        if (list != null) {
            boolean first = true;
            for (T e : list) {
                if (first) {
                    first = false;
                } else {
                    result.append(", ");
                }
                // A null collection gives "[]", but every element must be non-null because
                // toString is called on it directly.
                result.append(e.toString());
            }
        }
        result.append("]");
        return result.toString();
    }
}
