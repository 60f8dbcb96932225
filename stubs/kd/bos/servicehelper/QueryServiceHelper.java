// Stand-in for the host platform (kd.bos.*): queries the in-memory store as rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * One row per matching object, or per row of its entry when a field goes through one, e.g.
     * "entry.costaccount as costaccount". References are given as their ids; orderBys is not
     * needed here.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        String[] fields = selectFields.split(",");
        List<Row> rows = new ArrayList<>();
        for (DynamicObject object : BusinessDataServiceHelper.load(entityName, selectFields, filters)) {
            String entry = null;
            for (String field : fields) {
                String head = field.trim().split("[. ]")[0];
                if (object.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : object.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                Map<String, Object> values = new HashMap<>();
                for (String field : fields) {
                    String[] pathAndAlias = field.trim().split("\\s+as\\s+");
                    String path = pathAndAlias[0];
                    Object value = entry != null && path.startsWith(entry + ".")
                            ? entryRow.get(path.substring(entry.length() + 1)) : object.get(path);
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).get("id");
                    }
                    values.put(pathAndAlias[pathAndAlias.length - 1], value);
                }
                rows.add(new Row(values));
            }
        }
        return new DataSet(rows);
    }
}
