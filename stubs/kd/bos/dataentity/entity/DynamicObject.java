// Stand-in for the host platform (kd.bos.*): only the members this module calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * A data object: a bag of properties, whose names match case-insensitively. A reference is a
 * property holding another DynamicObject, an entry a property holding a DynamicObjectCollection.
 */
public class DynamicObject {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * Follows a dotted path through references, e.g. "material.id"; null where a reference on
     * the way is empty.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        Object value = values.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) {
            return value;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).get(path.substring(dot + 1)) : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public BigDecimal getBigDecimal(String path) {
        return (BigDecimal) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object value = get(path);
        return value == null ? new DynamicObjectCollection() : (DynamicObjectCollection) value;
    }
}
