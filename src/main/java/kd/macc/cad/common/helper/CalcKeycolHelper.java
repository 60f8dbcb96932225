/*
 * The two methods are used in turn. getCostaccountKeyCols reads the column names configured for an
 * org, cost account and app. getExtendKeyCol renames them to the calc key record's property names,
 * ready for CalcKeyHelper.getCalcKey. For example, {auxpty, project} becomes [auxproperty,
 * project].
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本账簿的计算维度配置
 */
public class CalcKeycolHelper {

    /**
     * One record per configured column: org, costaccount, appnum and keycol (the column name).
     */
    private static final String CAD_CALCKEYCOL = "cad_calckeycol";

    /**
     * Returns the calc key columns configured for the cost account and app; empty when none.
     */
    public static Set<String> getCostaccountKeyCols(Long orgId, Long costAccountId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("appnum", "=", appNum);
        // As a set, it keeps a name configured twice only once.
        Set<String> keyCols = new HashSet<>(10);
        for (DynamicObject keyCol : BusinessDataServiceHelper.load(CAD_CALCKEYCOL, "keycol", filter.toArray())) {
            keyCols.add(keyCol.getString("keycol"));
        }
        return keyCols;
    }

    /**
     * Returns the columns as the calc key record names them: auxpty is its auxproperty.
     */
    public static List<String> getExtendKeyCol(Set<String> calcKeys) {
        // The result follows the set's iteration order, which for a HashSet is unspecified.
        // getCalcKey requires every column to match, so the order does not change its result.
        List<String> keyCols = new ArrayList<>(calcKeys.size());
        for (String key : calcKeys) {
            // Any name other than auxpty passes through unchanged.
            keyCols.add("auxpty".equals(key) ? "auxproperty" : key);
        }
        return keyCols;
    }
}
