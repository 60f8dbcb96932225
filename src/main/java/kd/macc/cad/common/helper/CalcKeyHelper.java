/*
 * Looks up an existing cad_calckey record by material and the given key columns, reading through
 * BusinessDataServiceHelper.load and wrapping the first hit's id in a Keycol. The column names
 * must be the record's own, as CalcKeycolHelper.getExtendKeyCol gives them.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * 计算维度记录
 */
public class CalcKeyHelper {

    /**
     * The calc key records, as aca_proextraprice.calckeycol refers to them: material and one
     * property per key column.
     */
    private static final String CAD_CALCKEY = "cad_calckey";

    /**
     * Returns the calc key record whose material and key columns equal the given values, or null.
     * A missing record is not created here; callers pass false.
     */
    public static Keycol getCalcKey(Map<String, Object> values, List<String> keyCols, boolean isCreate) {
        // values must hold the material under "material"; a missing key compares against null.
        QFilter filter = new QFilter("material", "=", values.get("material"));
        // Every listed column must match as well. A column absent from values is compared with
        // null. With an empty list only the material counts, so the first record of that material
        // is returned.
        for (String keyCol : keyCols) {
            filter.and(keyCol, "=", values.get(keyCol));
        }
        DynamicObject[] calcKeys = BusinessDataServiceHelper.load(CAD_CALCKEY, "id", filter.toArray());
        // When several records match, the first one loaded wins; none gives null, not an
        // exception.
        return calcKeys.length == 0 ? null : new Keycol(calcKeys[0].getLong("id"));
    }
}
