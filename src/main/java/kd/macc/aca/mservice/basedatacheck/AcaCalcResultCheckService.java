/*
 * Finds calculation-result records whose period-end amounts do not net to zero, for the cost
 * centers passed in. Numeric IDs are read from the input and each cost center is mapped to its
 * accounting org. Each org's cost accounts are then looked up with their current period. Every
 * org/account/period combination is scanned in the calculation results, and a record ID is
 * returned once if any of its entry rows has a nonzero period-end amount plus end adjustment.
 */
package kd.macc.aca.mservice.basedatacheck;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;

/**
 * 校验本期末金额总计应为0
 */
public class AcaCalcResultCheckService {

    private static final String BOS_COSTCENTER = "bos_costcenter";
    private static final String CAL_SYSCTRLENTITY = "cal_sysctrlentity";
    private static final String ACA_CALCRESULT = "aca_calcresult";

    /**
     * Returns an empty list when no input parses as a number, no cost center is found, or no org
     * has a current period set.
     */
    public List<String> queryIdsByMasterData(String entityName, String matchField, String queryType, List<Object> queryIds) {
        List<String> noZeroAmountIdList = new ArrayList<>(8);
        // 所有成本中心
        List<Long> costcenterIds = new ArrayList<>();
        List<Long> calOrgIds = new ArrayList<>();
        // 核算组织作为key,相对应的成本中心放入set(去重)
        Map<Long, Set<Long>> calorgAndCenterIdsMap = new HashMap<>();
        // 将脏数据中的非数字数据过滤掉
        for (Object queryId : queryIds) {
            try {
                // Non-numeric values throw and are skipped, so inputs "12", "abc" and 7 yield [12,
                // 7].
                costcenterIds.add(Long.parseLong(queryId.toString()));
            } catch (Exception ignore) {
            }
        }
        if (costcenterIds.isEmpty()) {
            return noZeroAmountIdList;
        }
        QFilter[] qFilter = new QFilter[]{new QFilter("ID", "in", costcenterIds)};

        try(DataSet dataSet = QueryServiceHelper.queryDataSet("AcaCalcResultCheckService_org", BOS_COSTCENTER, "id,number,accountorg", qFilter, null)) {
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    calOrgIds.add(row.getLong("accountorg"));
                    // Several cost centers may share one org, so the set groups them and later
                    // queries filter by all of an org's centers at once.
                    calorgAndCenterIdsMap.computeIfAbsent(row.getLong("accountorg"), t -> new HashSet<>()).add(row.getLong("id"));
                }
            }
        }

        if (calOrgIds.isEmpty()) {
            return noZeroAmountIdList;
        }

        qFilter = new QFilter[]{new QFilter("org", "in", calOrgIds)};

        // 核算组织、成本账簿和当期期间作为一个key放入map
        Map<String,Set<Long>> costCentersAndCurPeriodMap = new HashMap<>() ;
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("AcaCalcResultCheckService_period", CAL_SYSCTRLENTITY, "org,entry.costaccount as costaccount,entry.currentperiod as currentperiod", qFilter, null)) {
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // A cost account whose current period is not yet set has no period to check.
                    if (row.getLong("currentperiod") == null) {
                        continue;
                    }
                    // Example: org 1001, account 2002 and period 3003 give the key
                    // "1001#2002#3003", which is split back on "#" below.
                    String orgAccountPeriodKey =row.getLong("org") + "#" +  row.getLong("costaccount")  + "#" +row.getLong("currentperiod");
                    // Several system-control rows may produce the same key; only the first is
                    // kept, so each combination is queried once.
                    if (null ==  costCentersAndCurPeriodMap.get(orgAccountPeriodKey)){
                        costCentersAndCurPeriodMap.put(orgAccountPeriodKey, calorgAndCenterIdsMap.get(row.getLong("org")));
                    }
                }
            }
        }

        if (costCentersAndCurPeriodMap.isEmpty()) {
            return noZeroAmountIdList;
        }

        for (Map.Entry<String, Set<Long>> entry : costCentersAndCurPeriodMap.entrySet()) {
            String[] keys = entry.getKey().split("#");
            String calOrgId = keys[0];
            String costAccountId = keys[1];
            String currentPeriodId = keys[2];
            Set<Long> centerIds= calorgAndCenterIdsMap.get(Long.valueOf(calOrgId));
            QFilter[] filters = new QFilter[]{new QFilter("costcenter", "in", centerIds),
                    new QFilter("org", "=", Long.valueOf(calOrgId)),
                    new QFilter("costaccount", "=", Long.valueOf(costAccountId)),
                    new QFilter("period", "=", Long.valueOf(currentPeriodId))
            };
            // Runs one query per org/account/period combination; each returned row is one entry
            // line, so the same result ID can come back several times.
            try(DataSet dataSet = QueryServiceHelper.queryDataSet("AcaCalcResultCheckService_calResult", ACA_CALCRESULT, "id,entryentity.pdendamount as pdendamount,entryentity.endadjamt as endadjamt", filters, null)){
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    BigDecimal sum =  BigDecimalUtil.getOrZero(row.getBigDecimal("pdendamount")).add(BigDecimalUtil.getOrZero(row.getBigDecimal("endadjamt")));
                    // compareTo ignores scale, so 0.00 counts as zero; amounts 50 and -50 sum to 0
                    // and are not reported, while 50 and -40 are.
                    if (BigDecimal.ZERO.compareTo(sum) != 0) {
                        noZeroAmountIdList.add(row.getLong("id").toString());
                    }
                }
            }
        }

        if (!noZeroAmountIdList.isEmpty()) {
            // Removes the repeats that arise when several entry lines of one result are nonzero,
            // keeping first-seen order.
            noZeroAmountIdList = noZeroAmountIdList.stream().distinct().collect(Collectors.toList());
        }
        return noZeroAmountIdList;
    }
}
