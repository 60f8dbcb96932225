/*
 * Gives one test for an empty id (null or 0) and one for an empty collection (null or no
 * elements), so callers need not check null separately.
 */
package kd.macc.cad.common.utils;

import java.util.Collection;

public class CadEmptyUtils {

    /**
     * An id is empty when null or 0.
     */
    public static boolean isEmpty(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
