/*
 * Looks up standard by-product cost prices for a batch of bill entries and returns, per entry ID,
 * the element, sub-element and price rows that apply. Price records effective at the current
 * moment are loaded and indexed by material, version, auxiliary property, cost center and
 * calculation key. Each entry's cost center is taken from the entry itself, or else resolved
 * through the cost-center source mappings of its admin org, storage org, owner or the accounting
 * org, in that order. Entries are then matched against the index from the most specific key to the
 * least, and any exception in the public lookup yields an empty map.
 */
package kd.macc.aca.mservice.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.mservice.ActMatSideCostInfo;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 获取物料的定额成本信息服务
 */
public class ActMatSideCostInfoImpl implements ActMatSideCostInfo {

    private static final Log logger = LogFactory.getLog(ActMatSideCostInfoImpl.class);

    /**
     * Each map in params describes one bill entry: "entryid" keys the result, and "material",
     * "mversion", "assist", "costcenter", "adminorg", "storageorgunit", "owner" and "bookdate" are
     * read when present. Entries with no matching price are absent from the result.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getSideMaterialPrice(Long orgId, Long costAccountId, List<Map<String, Object>> params) {
        try {
            Set<Long> matIds = new HashSet<>(10);
            for (Map<String, Object> map : params) {
                matIds.add(getLongId(map, "material"));
            }
            //定额成本信息
            Map<String, List<ProextraPriceVo>> proextraPriceMap = buildProextraPriceDataSet(orgId, costAccountId, new Date(), matIds);
            if (proextraPriceMap == null || proextraPriceMap.isEmpty()) {
                return Collections.emptyMap();
            }
            //单据对应的成本中心
            Map<Long, Long> costcenterMap = getBillCostcenter(orgId, params);
            // An empty key-column set makes every entry use calculation key 0 in the matching
            // step.
            Set<String> calcKeys = CalcKeycolHelper.getCostaccountKeyCols(orgId, costAccountId, "aca");
            Map<Long, List<Map<String, Object>>> priceMap = getSideMaterialPrice(params, costcenterMap, proextraPriceMap, calcKeys);
            if (priceMap.size() < 5) {
                logger.info("物料价目信息：{}", priceMap);
            }
            return priceMap;
        } catch (Exception ex) {
            logger.error("获取物料的定额成本信息失败", ex);
            return Collections.emptyMap();
        }
    }

    /**
     * 获取物料的定额成本
     *
     * @param params          单据信息
     * @param costcenterMap   单据和成本中心映射关系
     * @param proextraPriceMap 定额测算成本信息
     * @return 单据与定额成本的映射关系
     */
    private Map<Long, List<Map<String, Object>>> getSideMaterialPrice(List<Map<String, Object>> params, Map<Long, Long> costcenterMap
            , Map<String, List<ProextraPriceVo>> proextraPriceMap, Set<String> calcKeys) {

        Map<Long, List<Map<String, Object>>> priceMap = Maps.newHashMapWithExpectedSize(16);
        // Caches calculation-key IDs by attribute values across all entries of this call, so the
        // same dimension combination is resolved only once.
        Map<String, Long> keyColMap = new HashMap<>(10);
        List<String> extCalcKeys = CalcKeycolHelper.getExtendKeyCol(calcKeys);

        for (Map<String, Object> map : params) {
            Long material = getLongId(map, "material");
            Long mversion = getLongId(map, "mversion");
            Long auxpty = getLongId(map, "assist");
            Long billId = getLongId(map, "entryid");
            // Entries with no resolved cost center use 0, which matches price records that have no
            // cost center.
            Long costcenterId = getLongIdDefaultZero(costcenterMap.get(billId));
            Long calckeyId = 0L;
            if (!calcKeys.isEmpty()) {
                calckeyId = getCalcKeyId(map, calcKeys, keyColMap, extCalcKeys, material, auxpty);
            }
            // Missing IDs read as 0, the same placeholder buildProextraPriceDataSet writes for
            // null references, so keys built on both sides line up.
            String materialKey = material + "@" + mversion + "@" + auxpty;
            String dataKey = materialKey + "@" + costcenterId + "@" + calckeyId;
            //优先按成本中心和计算维度精确匹配
            List<ProextraPriceVo> priceVos = proextraPriceMap.get(dataKey);
            if (priceVos == null) {
                //按成本中心匹配，计算维度为0
                dataKey = materialKey + "@" + costcenterId + "@0";
                priceVos = proextraPriceMap.get(dataKey);
            }
            if (priceVos == null) {
                //成本中心为0，按计算维度匹配
                dataKey = materialKey + "@0@" + calckeyId;
                priceVos = proextraPriceMap.get(dataKey);
            }
            if (priceVos == null) {
                //成本中心和计算维度都为0
                dataKey = materialKey + "@0@0";
                priceVos = proextraPriceMap.get(dataKey);
            }
            if (priceVos != null) {
                // Each entry gets its own list of new maps, but entries matching the same key read
                // the same ProextraPriceVo values.
                List<Map<String, Object>> valueList = new ArrayList<>(5);
                for (ProextraPriceVo priceVo : priceVos) {
                    Map<String, Object> valMap = new HashMap<>(10);
                    valMap.put("price", priceVo.getPrice());
                    valMap.put("element", priceVo.getElement());
                    valMap.put("subelement", priceVo.getSubelement());
                    valueList.add(valMap);
                }
                // A repeated entryid overwrites the prices stored for the earlier entry.
                priceMap.put(billId, valueList);
            }
        }
        return priceMap;
    }

    private Long getCalcKeyId(Map<String, Object> map, Set<String> calcKeys, Map<String, Long> keyColMap, List<String> extCalcKeys, Long material, Long auxpty) {
        // A TreeMap sorts its keys, so values.toString() yields the same cache key for the same
        // values whatever the iteration order of calcKeys.
        Map<String, Object> values = new TreeMap<>();
        values.put("material", material);
        for (String key : calcKeys) {
            // The "auxpty" key column is stored under "auxproperty" with the entry's "assist"
            // value instead of being read from the entry map.
            if ("auxpty".equals(key)) {
                values.put("auxproperty", auxpty);
            } else {
                values.put(key, map.get(key));
            }
        }
        String valueKey = values.toString();
        Long colId = keyColMap.get(valueKey);
        if (colId == null) {
            Keycol keycol = CalcKeyHelper.getCalcKey(values, extCalcKeys, false);
            // A null keycol or ID 0 is cached as 0, so the same unmatched combination is not
            // looked up again and the entry falls back to key-0 prices.
            if (keycol == null || keycol.getId() == 0) {
                keyColMap.putIfAbsent(valueKey, 0L);
                colId = 0L;
            } else {
                keyColMap.putIfAbsent(valueKey, keycol.getId());
                colId = keycol.getId();
            }
        }
        return colId;
    }

    /**
     * Values must be Long or null: any other type, such as Integer, throws ClassCastException, and
     * a missing key gives 0.
     */
    private Long getLongId(Map<String, Object> map, String key) {
        Object obj = map.get(key);
        if (obj != null) {
            return (Long) obj;
        }
        return 0L;
    }

    /**
     * null 转为 0
     */
    private Long getLongIdDefaultZero(Long id) {
        return id != null ? id : 0L;
    }

    /**
     * 根据传递的参数，返回单据对应的成本中心信息
     *
     * @param orgId  核算组织id
     * @param params 单据信息
     * @return 单据和成本中心映射关系
     */
    public Map<Long, Long> getBillCostcenter(Long orgId, List<Map<String, Object>> params) {
        Map<Long, Long> result = Maps.newHashMapWithExpectedSize(16);
        Set<Long> adminOrgIds = new HashSet<>(10);
        Set<Long> stOrgIds = new HashSet<>(10);
        // Entries that already carry a cost center are resolved in this first pass. The rest are
        // resolved from cost-center source mappings in a second pass, and entries still unmatched
        // are left out of the result.
        for (Map<String, Object> map : params) {
            Long costcenterId = getLongId(map, "costcenter");
            Long billId = getLongId(map, "entryid");
            if (!CadEmptyUtils.isEmpty(costcenterId)) {
                result.put(billId, costcenterId);
                continue;
            }
            Long adminOrgId = getLongId(map, "adminorg");
            if (!CadEmptyUtils.isEmpty(adminOrgId)) {
                adminOrgIds.add(adminOrgId);
            }
            Long storageorgunitId = getLongId(map, "storageorgunit");
            if (!CadEmptyUtils.isEmpty(storageorgunitId)) {
                stOrgIds.add(storageorgunitId);
            }
            Long ownerId = getLongId(map, "owner");
            if (!CadEmptyUtils.isEmpty(ownerId)) {
                stOrgIds.add(ownerId);
            }
            // The accounting org is added for every entry without a cost center, so it serves as
            // the last fallback and stOrgIds is non-empty whenever such an entry exists.
            stOrgIds.add(orgId);
        }

        if (!adminOrgIds.isEmpty() || !stOrgIds.isEmpty()) {
            Map<String, List<DynamicObject>> costCenterSourceDataListMap = new HashMap<>(10);
            // Storage orgs, owners and the accounting org share the "bos_org" source type, so one
            // query covers them all; results are keyed "type@id".
            setCostcenterSourceData("bos_adminorg", orgId, adminOrgIds, costCenterSourceDataListMap);
            setCostcenterSourceData("bos_org", orgId, stOrgIds, costCenterSourceDataListMap);

            for (Map<String, Object> map : params) {
                Long costcenterId = getLongId(map, "costcenter");
                Long billId = getLongId(map, "entryid");
                if (!CadEmptyUtils.isEmpty(costcenterId)) {
                    continue;
                }
                Long adminOrgId = getLongId(map, "adminorg");
                // A missing book date falls back to the current time when checking whether a
                // mapping is valid.
                Date bookdate = (Date) map.get("bookdate");
                if (bookdate == null) {
                    bookdate = new Date();
                }
                // Priority order is admin org, then storage org, then owner, then the accounting
                // org; the first source with a mapping valid on the book date decides the cost
                // center.
                if (!CadEmptyUtils.isEmpty(adminOrgId)) {
                    List<DynamicObject> costCenterSourceList = costCenterSourceDataListMap.get("bos_adminorg@" + adminOrgId);
                    Long matchCostcenterId = getCostcenterIdFromSource(bookdate, costCenterSourceList);
                    if (!CadEmptyUtils.isEmpty(matchCostcenterId)) {
                        result.put(billId, matchCostcenterId);
                        continue;
                    }
                }
                Long storageorgunitId = getLongId(map, "storageorgunit");
                if (!CadEmptyUtils.isEmpty(storageorgunitId)) {
                    List<DynamicObject> costCenterSourceList = costCenterSourceDataListMap.get("bos_org@" + storageorgunitId);
                    Long matchCostcenterId = getCostcenterIdFromSource(bookdate, costCenterSourceList);
                    if (!CadEmptyUtils.isEmpty(matchCostcenterId)) {
                        result.put(billId, matchCostcenterId);
                        continue;
                    }
                }
                Long ownerId = getLongId(map, "owner");
                if (!CadEmptyUtils.isEmpty(ownerId)) {
                    List<DynamicObject> costCenterSourceList = costCenterSourceDataListMap.get("bos_org@" + ownerId);
                    Long matchCostcenterId = getCostcenterIdFromSource(bookdate, costCenterSourceList);
                    if (!CadEmptyUtils.isEmpty(matchCostcenterId)) {
                        result.put(billId, matchCostcenterId);
                        continue;
                    }
                }
                List<DynamicObject> costCenterSourceList = costCenterSourceDataListMap.get("bos_org@" + orgId);
                Long matchCostcenterId = getCostcenterIdFromSource(bookdate, costCenterSourceList);
                if (!CadEmptyUtils.isEmpty(matchCostcenterId)) {
                    result.put(billId, matchCostcenterId);
                    continue;
                }
                // Unmatched entries get no result entry, which the price lookup then treats as
                // cost center 0.
                logger.info("单据id{}未匹配到成本中心", billId);
            }
        }
        return result;
    }

    private Long getCostcenterIdFromSource(Date bookdate, List<DynamicObject> costCenterSourceList) {
        if (bookdate == null || CadEmptyUtils.isEmpty(costCenterSourceList)) {
            return 0L;
        }
        for (DynamicObject costCenterSource : costCenterSourceList) {
            // The validity window is half-open: a mapping effective from E and expiring at X
            // covers book dates with E <= date < X, so a book date equal to X no longer matches.
            // The first valid mapping in list order wins, and one without a cost center is
            // skipped.
            if (costCenterSource.getDate("effectdate").getTime() <= bookdate.getTime() &&
                    costCenterSource.getDate("expdate").getTime() > bookdate.getTime()) {
                DynamicObject costcenterDyn = costCenterSource.getDynamicObject("costcenter");
                if (costcenterDyn != null) {
                    return costcenterDyn.getLong("id");
                }
            }
        }
        return 0L;
    }

    private void setCostcenterSourceData(String type, Long orgId, Set<Long> valueIds,Map<String, List<DynamicObject>> costCenterSourceDataListMap) {
        if (valueIds == null || valueIds.isEmpty()) {
            return;
        }
        // Only mappings whose cost center belongs to orgId are loaded; a mapping qualifies when
        // any of its entry lines has this source type and one of the given source IDs.
        QFilter ccFilter = new QFilter("costcenter.accountorg","=",orgId);
        ccFilter.and("entryentity.sourcetype","=",type);
        ccFilter.and("entryentity.sourcedata","in",valueIds);
        String selectProps = "id,costcenter,effectdate,expdate,entryentity,entryentity.sourcetype,entryentity.sourcedata";
        DynamicObject[] centerSourceMap = BusinessDataServiceHelper.load("bos_costcentersourcemap", selectProps, new QFilter[]{ccFilter});
        for (DynamicObject sourceMap : centerSourceMap) {
            DynamicObjectCollection entryEntity = sourceMap.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                Long sourceDataId = entry.getLong("sourcedata.id");
                if (CadEmptyUtils.isEmpty(sourceDataId)) {
                    continue;
                }
                // Every entry line of each loaded mapping is indexed, not only the matching one.
                // The key uses the line's own source type, which must equal the caller's
                // "bos_adminorg@" or "bos_org@" prefix. A mapping with several lines under one key
                // is added to that list once per line.
                String mapKey = entry.getString("sourcetype")+"@"+sourceDataId;
                costCenterSourceDataListMap.computeIfAbsent(mapKey,s->new ArrayList<>(5)).add(sourceMap);
            }
        }
    }

    public Map<String, List<ProextraPriceVo>> buildProextraPriceDataSet(Long orgId, Long costaccountId, Date periodStartDate, Set<Long> sideProductIds) {
        // Both date bounds are strict, so a record starting or ending exactly at periodStartDate
        // is excluded.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("enddate", ">", periodStartDate);
        filter.and("startdate", "<", periodStartDate);
        filter.and("material.id", "in", sideProductIds);
        DynamicObject[] dyoColl = BusinessDataServiceHelper.load("aca_proextraprice", "material.id,startdate,enddate,matversion.id,auxpty.id,costcenter.id,calckeycol.id,entryentity.id,entryentity.element,entryentity.subelement,entryentity.price,subentryentity.itemelement,subentryentity.itemsubelement,subentryentity.itemprice", filter.toArray());
        Map<String, List<ProextraPriceVo>> result = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dyo : dyoColl) {
            String matId = dyo.getString("material.id");
            String matversion = dyo.getString("matversion.id");
            String auxptyId = dyo.getString("auxpty.id");
            String costcenterId = dyo.getString("costcenter.id");
            String calckeycolId = dyo.getString("calckeycol.id");
            // Null references become "0", so these keys match those built from 0L IDs in the
            // matching step.
            matversion = matversion == null ? "0" : matversion;
            auxptyId = auxptyId == null ? "0" : auxptyId;
            costcenterId = costcenterId == null ? "0" : costcenterId;
            calckeycolId = calckeycolId == null ? "0" : calckeycolId;
            DynamicObjectCollection dynEntrys = dyo.getDynamicObjectCollection("entryentity");
            // Price rows are merged by sub-element within one record only.
            Map<Long, ProextraPriceVo> subelementMap = Maps.newHashMapWithExpectedSize(10);
            for (DynamicObject dynEntry : dynEntrys) {
                DynamicObjectCollection subentryentity = dynEntry.getDynamicObjectCollection("subentryentity");
                // If an entry line has sub-entry lines, only those contribute, and the line's own
                // price is ignored.
                if (!subentryentity.isEmpty()) {
                    //如果定义了子项，那么取【子项的】
                    for (DynamicObject dynSubentry : subentryentity) {
                        ProextraPriceVo itemVo = new ProextraPriceVo();
                        itemVo.setElement(dynSubentry.getLong("itemelement.id"));
                        itemVo.setSubelement(dynSubentry.getLong("itemsubelement.id"));
                        itemVo.setPrice(BigDecimalUtil.getOrZero(dynSubentry.getBigDecimal("itemprice")));
                        addProPrice(subelementMap, itemVo);
                    }
                } else {
                    //没有子项，取【单据体】上的
                    ProextraPriceVo vo = new ProextraPriceVo();
                    vo.setElement(dynEntry.getLong("element.id"));
                    vo.setSubelement(dynEntry.getLong("subelement.id"));
                    vo.setPrice(BigDecimalUtil.getOrZero(dynEntry.getBigDecimal("price")));
                    addProPrice(subelementMap, vo);
                }
            }
            // The key order is material@version@auxpty@costcenter@calckey; a later record with the
            // same key replaces an earlier one.
            result.put(matId + "@" + matversion + "@" + auxptyId + "@" + costcenterId + "@" + calckeycolId, new ArrayList<>(subelementMap.values()));
            String keycolIdKey = matId + "@" + matversion + "@" + auxptyId + "@" + costcenterId + "@0";
            // Also registers the record under calc key 0 for cost-center fallback, unless that key
            // already exists. The first record loaded per cost center fills it, and a record whose
            // real calc key is 0 later overwrites it through the put above.
            if (!result.containsKey(keycolIdKey)) {
                result.put(keycolIdKey, new ArrayList<>(subelementMap.values()));
            }
        }
        return result;
    }

    private void addProPrice(Map<Long, ProextraPriceVo> subelementMap, ProextraPriceVo itemVo) {
        // Rows with the same sub-element ID are summed into the first one, which keeps its element
        // and is changed in place; for example, prices 2.5 and 1.5 for sub-element 9 become one
        // row of 4.0.
        subelementMap.merge(itemVo.getSubelement(), itemVo, (existing, newValue) -> {
            existing.setPrice(existing.getPrice().add(newValue.getPrice()));
            return existing;
        });
    }

}
