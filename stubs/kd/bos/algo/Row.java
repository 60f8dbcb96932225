// Stand-in for the host platform (kd.bos.*): one row of a DataSet, by field name or alias.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) values.get(field);
    }
}
