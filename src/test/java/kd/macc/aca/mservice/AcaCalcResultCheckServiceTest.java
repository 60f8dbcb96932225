/*
 * Runs AcaCalcResultCheckService.queryIdsByMasterData on the example data. Each test calls
 * AcaServicesExample.seed first, because the store is static and shared and the second test
 * changes objects in it. The ids are Strings in no set order, so each list is sorted before
 * comparing.
 */
package kd.macc.aca.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.aca.example.AcaServicesExample;
import kd.macc.aca.mservice.basedatacheck.AcaCalcResultCheckService;

import static kd.bos.servicehelper.BusinessDataServiceHelper.STORE;
import static org.junit.jupiter.api.Assertions.assertEquals;

class AcaCalcResultCheckServiceTest {

    /**
     * 5001 has two rows not zero and is reported once; 5002 sums to 0.00, 5004 is of another
     * period and 5005 of a cost center not asked for; "x1" is skipped.
     */
    @Test
    void reportsCurrentPeriodResultsNotZeroOnce() throws Exception {
        AcaServicesExample.seed();
        List<String> ids = new AcaCalcResultCheckService()
                .queryIdsByMasterData("bos_costcenter", "id", "costcenter", Arrays.asList("11", "x1", 12L, "21"));
        // sort(null) uses natural String order; all ids have four digits, so this equals numeric
        // order.
        ids.sort(null);
        assertEquals(Arrays.asList("5001", "5003", "5006"), ids);
    }

    /**
     * A second row of org 1 for cost account 100, with no current period yet, is passed over;
     * 5002 gets a row with no amounts and one with no adjustment, which count as zero, so it
     * sums to 2.
     */
    @Test
    void skipsUnsetPeriodAndCountsMissingAmountsAsZero() throws Exception {
        AcaServicesExample.seed();
        DynamicObject noPeriod = new DynamicObject();
        // The new row refers to the same cost account as 5001, which is account 100.
        noPeriod.set("costaccount", STORE.get("aca_calcresult").get(0).get("costaccount"));
        // Index 0 is org 1's object, so the added row sits beside the rows for accounts 100 and
        // 101.
        STORE.get("cal_sysctrlentity").get(0).getDynamicObjectCollection("entry").add(noPeriod);
        DynamicObject noAdjustment = new DynamicObject();
        noAdjustment.set("pdendamount", new BigDecimal("2"));
        DynamicObjectCollection rows5002 = STORE.get("aca_calcresult").get(1).getDynamicObjectCollection("entryentity");
        // The rows of 5002 now sum to 0.00 + 0.00 + (0 + 0) + (2 + 0) = 2, so 5002 is expected to
        // be reported.
        rows5002.add(new DynamicObject());
        rows5002.add(noAdjustment);
        List<String> ids = new AcaCalcResultCheckService()
                .queryIdsByMasterData("bos_costcenter", "id", "costcenter", Arrays.asList("11", "12", "21"));
        ids.sort(null);
        assertEquals(Arrays.asList("5001", "5002", "5003", "5006"), ids);
    }
}
