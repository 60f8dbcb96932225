// Stand-in for the host platform (kd.bos.*): loads data objects from an in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * Stand-in only: the objects of each entity, put here by the host's part of a run.
     */
    public static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    /**
     * Returns the whole objects that meet every filter; selectProperties is not needed here.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return STORE.getOrDefault(entityName, Collections.emptyList()).stream()
                .filter(object -> Arrays.stream(filters).allMatch(filter -> filter.test(object)))
                .toArray(DynamicObject[]::new);
    }
}
