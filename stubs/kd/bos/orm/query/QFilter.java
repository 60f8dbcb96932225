// Stand-in for the host platform (kd.bos.*): only the members this module calls.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Conditions joined by and, with the operators =, in, > and &lt;. A path ending on a reference
 * compares its id; a path through an entry matches when one of its rows matches.
 */
public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>(4);

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Stand-in only: whether the object meets every condition.
     */
    public boolean test(DynamicObject object) {
        for (Object[] condition : conditions) {
            if (!test(object, (String) condition[0], (String) condition[1], condition[2])) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Object value, String path, String cp, Object expected) {
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                if (test(row, path, cp, expected)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof DynamicObject && path != null) {
            int dot = path.indexOf('.');
            Object property = ((DynamicObject) value).get(dot < 0 ? path : path.substring(0, dot));
            return test(property, dot < 0 ? null : path.substring(dot + 1), cp, expected);
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        return compare(path == null ? value : null, cp, expected);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean compare(Object actual, String cp, Object expected) {
        if (actual == null && expected instanceof Number) {
            // An empty reference has the id 0.
            actual = 0L;
        }
        switch (cp) {
            case "=":
                return Objects.equals(actual, expected);
            case "in":
                return ((Collection<?>) expected).contains(actual);
            case ">":
                return actual != null && ((Comparable) actual).compareTo(expected) > 0;
            case "<":
                return actual != null && ((Comparable) actual).compareTo(expected) < 0;
            default:
                throw new IllegalArgumentException("Unsupported operator: " + cp);
        }
    }
}
