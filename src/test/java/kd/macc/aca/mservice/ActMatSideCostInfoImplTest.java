/*
 * Tests three jobs of ActMatSideCostInfoImpl on the example data. The @BeforeEach reseed means
 * removing an entity in one test never reaches another. Each result is copied into a TreeMap of
 * sorted strings, so the assertions do not depend on the order of the service's maps or lists.
 */
package kd.macc.aca.mservice;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.example.AcaServicesExample;
import kd.macc.aca.mservice.impl.ActMatSideCostInfoImpl;

import static kd.bos.servicehelper.BusinessDataServiceHelper.STORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActMatSideCostInfoImplTest {

    /**
     * JUnit 5 creates a new test instance per test method by default, so each test gets its own
     * service.
     */
    private final ActMatSideCostInfoImpl service = new ActMatSideCostInfoImpl();

    @BeforeEach
    void seed() throws Exception {
        AcaServicesExample.seed();
    }

    /**
     * Entry 1 matches cost center and calc key, 2 and 3 the cost center with calc key 0, 4 the
     * calc key with cost center 0, 5 neither; 6 has no price and is left out.
     */
    @Test
    void matchesPricesAtFourLevels() throws Exception {
        // Calling through the interface checks that the implementation serves the
        // ActMatSideCostInfo contract.
        ActMatSideCostInfo info = service;
        Map<Long, List<String>> prices = new TreeMap<>();
        // Each price map is rendered as element/subelement=price and sorted per entry.
        info.getSideMaterialPrice(1L, 100L, AcaServicesExample.entries()).forEach((entryId, values) -> prices.put(entryId,
                values.stream().map(v -> v.get("element") + "/" + v.get("subelement") + "=" + v.get("price")).sorted().collect(Collectors.toList())));
        Map<Long, List<String>> expected = new TreeMap<>();
        expected.put(1L, Collections.singletonList("1/1=4.00"));
        // For entry 2 (cost center 12, calc key 70), no record of 12 with key 70 exists, so the
        // record of 12 with key 0 is used: 3.00 + 2.50 = 5.50 for subelement 1, and 1.00 for
        // subelement 2.
        expected.put(2L, Arrays.asList("1/1=5.50", "2/2=1.00"));
        // Entry 3 finds calc key 71, for which no record exists, so cost center 11 with key 0
        // gives 4.00.
        expected.put(3L, Collections.singletonList("1/1=4.00"));
        expected.put(4L, Collections.singletonList("1/1=6.00"));
        // Entry 5 has cost center 13, whose record has ended, and calc key 71, which has no price,
        // so only the record with neither gives 7.00.
        expected.put(5L, Collections.singletonList("1/1=7.00"));
        assertEquals(expected, prices);
    }

    @Test
    void withoutCalcKeyColumnsMatchesCalcKeyZeroOnly() throws Exception {
        // With no columns configured, entry 4 (cost center 13) finds no record of 13 and falls
        // back to the record with neither, 7.00. Entry 1 still takes 4.00 from cost center 11.
        STORE.remove("cad_calckeycol");
        Map<Long, List<Map<String, Object>>> prices = service.getSideMaterialPrice(1L, 100L, AcaServicesExample.entries());
        assertEquals("4.00", prices.get(1L).get(0).get("price").toString());
        assertEquals("7.00", prices.get(4L).get(0).get("price").toString());
    }

    @Test
    void failureGivesEmptyMap() {
        Map<String, Object> entry = new HashMap<>();
        // An Integer material and no entryid are the failing input; the call is expected to return
        // an empty map, not throw.
        entry.put("material", 900);
        assertTrue(service.getSideMaterialPrice(1L, 100L, Collections.singletonList(entry)).isEmpty());
    }

    /**
     * Entries 2 and 3 fall on either side of the half-open validity of the admin org's source
     * maps; 4 takes the accounting org's, the one of a cost center of org 2 left aside.
     */
    @Test
    void resolvesEntryCostCenters() throws Exception {
        Map<Long, Long> expected = new HashMap<>();
        // Entry 6 carries cost center 11 itself, so the material having no price does not affect
        // its cost center.
        for (long[] pair : new long[][]{{1, 11}, {2, 12}, {3, 11}, {4, 13}, {5, 13}, {6, 11}}) {
            expected.put(pair[0], pair[1]);
        }
        assertEquals(expected, service.getBillCostcenter(1L, AcaServicesExample.entries()));
    }

    /**
     * The expired record of cost center 13 is left out; sub-entry prices replace their row's 99
     * and add up per subelement; the record with calc key 0 takes the "@0" slot of cost center 0.
     */
    @Test
    void loadsValidQuotaPricesByKey() {
        Map<String, String> prices = new TreeMap<>();
        // With today's date, only the record of cost center 13 is outside its validity; the others
        // run until 2100-01-01.
        service.buildProextraPriceDataSet(1L, 100L, new Date(), Collections.singleton(900L)).forEach((key, vos) -> prices.put(key,
                vos.stream().map(ProextraPriceVo::getSubelement).sorted().map(String::valueOf).collect(Collectors.joining(","))
                        + "=" + vos.stream().map(vo -> vo.getPrice().toString()).sorted().collect(Collectors.joining(","))));
        Map<String, String> expected = new TreeMap<>();
        // The record of cost center 11 with calc key 70 is expected under both key 70 and key 0 of
        // that cost center.
        expected.put("900@0@0@11@70", "1=4.00");
        expected.put("900@0@0@11@0", "1=4.00");
        expected.put("900@0@0@12@0", "1,2=1.00,5.50");
        expected.put("900@0@0@0@70", "1=6.00");
        expected.put("900@0@0@0@0", "1=7.00");
        assertEquals(expected, prices);
    }
}
