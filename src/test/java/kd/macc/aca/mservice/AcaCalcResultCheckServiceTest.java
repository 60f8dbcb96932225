package kd.macc.aca.mservice;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.aca.example.AcaServicesExample;
import kd.macc.aca.mservice.basedatacheck.AcaCalcResultCheckService;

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
        ids.sort(null);
        assertEquals(Arrays.asList("5001", "5003", "5006"), ids);
    }
}
