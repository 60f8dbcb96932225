/*
 * Every job reads its entities through BusinessDataServiceHelper.STORE, which is static and
 * shared, so seed must run before any job is called. main seeds, asks the check service for calc
 * results, then runs three jobs of ActMatSideCostInfoImpl on org 1 and cost account 100. The tests
 * call seed and entries as well, so what they expect is the worked result of this data. The
 * private builders take alternating name and value arguments and turn them into DynamicObjects,
 * entry maps and dates.
 */
package kd.macc.aca.example;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.mservice.basedatacheck.AcaCalcResultCheckService;
import kd.macc.aca.mservice.impl.ActMatSideCostInfoImpl;

import static kd.bos.servicehelper.BusinessDataServiceHelper.STORE;

/**
 * Does the host platform's part of a run: puts a small data set into the host stand-in (stubs/)
 * and calls each job of the two services, printing what they return.
 */
public class AcaServicesExample {

    /**
     * ParseException can only come from the fixed yyyy-MM-dd dates parsed in seed and entries.
     */
    public static void main(String[] args) throws ParseException {
        seed();
        // The ids mix strings, an unparsable "x1" and a Long. AcaCalcResultCheckServiceTest
        // expects 5001, 5003 and 5006 back for this same call.
        System.out.println("1. calc results not zero: " + new AcaCalcResultCheckService()
                .queryIdsByMasterData("bos_costcenter", "id", "costcenter", Arrays.asList("11", "x1", 12L, "21")));
        ActMatSideCostInfoImpl service = new ActMatSideCostInfoImpl();
        // entries() builds new maps on every call, so each job is given its own copies.
        System.out.println("2. quota prices by entry: " + service.getSideMaterialPrice(1L, 100L, entries()));
        // ActMatSideCostInfoImplTest expects entries 1 to 6 to resolve to cost centers 11, 12, 11,
        // 13, 13 and 11.
        System.out.println("3. cost center by entry: " + service.getBillCostcenter(1L, entries()));
        // Material 901 has no quota price record, so only keys beginning with 900 are expected.
        // prices() renders each list as subelement:price.
        System.out.println("4. quota prices by key: " + service.buildProextraPriceDataSet(1L, 100L, new Date(), new HashSet<>(Arrays.asList(900L, 901L)))
                .entrySet().stream().map(e -> e.getKey() + "=" + prices(e.getValue())).collect(Collectors.joining(", ")));
    }

    /**
     * Accounting orgs 1 and 2, cost centers 11, 12, 13 (org 1) and 21 (org 2), cost account 100
     * of org 1 with calc key columns auxpty and project, and the data the jobs read.
     */
    public static void seed() throws ParseException {
        // clear drops any entity an earlier run or test added or removed, such as the
        // cad_calckeycol that a test takes out. The puts below then replace objects that a test
        // has changed.
        STORE.clear();
        DynamicObject org1 = obj("id", 1L);
        DynamicObject org2 = obj("id", 2L);
        // Cost centers 11, 12 and 13 belong to org 1 and 21 to org 2; calcResult copies this
        // accountorg into each result's org.
        DynamicObject cc11 = obj("id", 11L, "number", "CC11", "accountorg", org1);
        DynamicObject cc12 = obj("id", 12L, "number", "CC12", "accountorg", org1);
        DynamicObject cc13 = obj("id", 13L, "number", "CC13", "accountorg", org1);
        DynamicObject cc21 = obj("id", 21L, "number", "CC21", "accountorg", org2);
        STORE.put("bos_costcenter", Arrays.asList(cc11, cc12, cc13, cc21));
        // Each org has one object whose entry rows pair a cost account with its current period:
        // org 1 has 100 and 101, both in 202612, and org 2 has 200.
        STORE.put("cal_sysctrlentity", Arrays.asList(
                obj("org", org1, "entry", rows(obj("costaccount", obj("id", 100L), "currentperiod", obj("id", 202612L)),
                        obj("costaccount", obj("id", 101L), "currentperiod", obj("id", 202612L)))),
                obj("org", org2, "entry", rows(obj("costaccount", obj("id", 200L), "currentperiod", obj("id", 202612L))))));
        // The amounts after the period come in pairs per row. For 5001 the row sums are 10.00 +
        // -10.00 = 0, 12.50 and 1, so two rows are not zero. For 5006 the sum is -3 + 1 = -2. 5004
        // lies in 202611, which is not the current period.
        STORE.put("aca_calcresult", Arrays.asList(
                calcResult(5001L, cc11, 100L, 202612L, "10.00", "-10.00", "12.50", "0", "1", "0"),
                calcResult(5002L, cc12, 100L, 202612L, "0.00", "0.00"),
                calcResult(5003L, cc11, 101L, 202612L, "5", "0"),
                calcResult(5004L, cc11, 100L, 202611L, "7", "0"),
                calcResult(5005L, cc13, 100L, 202612L, "8", "0"),
                calcResult(5006L, cc21, 200L, 202612L, "-3", "1")));
        // Admin org 301 maps to 12 until 2026-06-01 and to 11 from that date. Entry 2 (2026-05-31)
        // is expected to get 12 and entry 3 (2026-06-01) to get 11.
        DynamicObject adminOrg = obj("id", 301L);
        // Cost centers 21 and 13 both take org 1 as their source, but 21 belongs to org 2; entry 4
        // is expected to get 13.
        STORE.put("bos_costcentersourcemap", Arrays.asList(
                sourceMap(cc12, "2026-01-01", "2026-06-01", obj("sourcetype", "bos_adminorg", "sourcedata", adminOrg)),
                sourceMap(cc11, "2026-06-01", "2027-01-01", obj("sourcetype", "bos_adminorg", "sourcedata", adminOrg)),
                sourceMap(cc21, "2000-01-01", "2100-01-01", obj("sourcetype", "bos_org", "sourcedata", org1)),
                sourceMap(cc13, "2000-01-01", "2100-01-01", obj("sourcetype", "bos_org", "sourcedata", org1))));
        // These are the names as configured. getExtendKeyCol turns auxpty into auxproperty before
        // a calc key record is looked up.
        STORE.put("cad_calckeycol", Arrays.asList(
                obj("org", org1, "costaccount", obj("id", 100L), "appnum", "aca", "keycol", "auxpty"),
                obj("org", org1, "costaccount", obj("id", 100L), "appnum", "aca", "keycol", "project")));
        DynamicObject material = obj("id", 900L);
        // Calc key 70 is material 900 with project 800, and 71 is the same material with project
        // 801. Entries with project 801 therefore find key 71, for which no quota price exists.
        DynamicObject calcKey70 = obj("id", 70L, "material", material, "project", obj("id", 800L));
        STORE.put("cad_calckey", Arrays.asList(calcKey70, obj("id", 71L, "material", material, "project", obj("id", 801L))));
        // All five records start on 2000-01-01. A null cost center or calc key leaves that
        // reference empty, which the test keys show as 0. Only the cc13 record has ended
        // (2001-01-01). In the cc12 record, the second row's 99 has sub-entry prices: subelement 1
        // is expected to total 3.00 + 2.50 = 5.50, and subelement 2 to be 1.00.
        STORE.put("aca_proextraprice", Arrays.asList(
                quotaPrice(material, cc11, calcKey70, "2100-01-01", rows(priceRow(1L, 1L, "4.00"))),
                quotaPrice(material, cc12, null, "2100-01-01", rows(priceRow(1L, 1L, "3.00"), obj("price", new BigDecimal("99"),
                        "subentryentity", rows(obj("itemelement", obj("id", 2L), "itemsubelement", obj("id", 2L), "itemprice", new BigDecimal("1.00")),
                                obj("itemelement", obj("id", 2L), "itemsubelement", obj("id", 1L), "itemprice", new BigDecimal("2.50")))))),
                quotaPrice(material, null, calcKey70, "2100-01-01", rows(priceRow(1L, 1L, "6.00"))),
                quotaPrice(material, null, null, "2100-01-01", rows(priceRow(1L, 1L, "7.00"))),
                quotaPrice(material, cc13, calcKey70, "2001-01-01", rows(priceRow(1L, 1L, "8.00")))));
    }

    /**
     * Entries 1 and 5 carry their cost center; 2 and 3 are resolved through their admin org on
     * either side of 2026-06-01, 4 through the accounting org; 6 has a material with no price.
     */
    public static List<Map<String, Object>> entries() throws ParseException {
        // Every entry has material 900 except entry 6; the project (800 or 801) picks calc key 70
        // or 71.
        return Arrays.asList(
                entry(1L, 900L, 800L, "costcenter", 11L),
                entry(2L, 900L, 800L, "adminorg", 301L, "bookdate", date("2026-05-31")),
                entry(3L, 900L, 801L, "adminorg", 301L, "bookdate", date("2026-06-01")),
                entry(4L, 900L, 800L, "storageorgunit", 401L),
                entry(5L, 900L, 801L, "costcenter", 13L),
                entry(6L, 901L, 800L, "costcenter", 11L));
    }

    /**
     * values must alternate a String name and its value. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException. Later pairs
     * overwrite entryid, material or project.
     */
    private static Map<String, Object> entry(Long entryId, Long material, Long project, Object... values) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("entryid", entryId);
        entry.put("material", material);
        entry.put("project", project);
        for (int i = 0; i < values.length; i += 2) {
            entry.put((String) values[i], values[i + 1]);
        }
        return entry;
    }

    /**
     * Each two amounts form one entryentity row: pdendamount, then endadjamt. An odd number of
     * amounts throws, and a non-numeric string makes new BigDecimal throw NumberFormatException.
     */
    private static DynamicObject calcResult(Long id, DynamicObject costcenter, Long costAccount, Long period, String... amounts) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int i = 0; i < amounts.length; i += 2) {
            rows.add(obj("pdendamount", new BigDecimal(amounts[i]), "endadjamt", new BigDecimal(amounts[i + 1])));
        }
        return obj("id", id, "org", costcenter.get("accountorg"), "costaccount", obj("id", costAccount),
                "period", obj("id", period), "costcenter", costcenter, "entryentity", rows);
    }

    /**
     * Each map holds a single entryentity row, carrying sourcetype and sourcedata.
     */
    private static DynamicObject sourceMap(DynamicObject costcenter, String effectDate, String expDate, DynamicObject entry) throws ParseException {
        return obj("costcenter", costcenter, "effectdate", date(effectDate), "expdate", date(expDate), "entryentity", rows(entry));
    }

    private static DynamicObject quotaPrice(DynamicObject material, DynamicObject costcenter, DynamicObject calcKey, String endDate,
                                            DynamicObjectCollection entries) throws ParseException {
        // Every quota price belongs to org 1 and cost account 100, so only this pair of service
        // arguments finds them.
        return obj("org", obj("id", 1L), "costaccount", obj("id", 100L), "material", material, "costcenter", costcenter,
                "calckeycol", calcKey, "startdate", date("2000-01-01"), "enddate", date(endDate), "entryentity", entries);
    }

    private static DynamicObject priceRow(Long element, Long subelement, String price) {
        return obj("element", obj("id", element), "subelement", obj("id", subelement), "price", new BigDecimal(price));
    }

    private static String prices(List<ProextraPriceVo> vos) {
        List<String> prices = new ArrayList<>();
        // List order is kept, so the printed order is whatever order the service returned.
        vos.forEach(vo -> prices.add(vo.getSubelement() + ":" + vo.getPrice()));
        return prices.toString();
    }

    private static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    /**
     * Uses the same name and value pairing as entry: an odd count throws, and a repeated name
     * keeps its last value.
     */
    private static DynamicObject obj(Object... values) {
        DynamicObject object = new DynamicObject();
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    private static Date date(String value) throws ParseException {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
        // parses to midnight in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").parse(value);
    }
}
