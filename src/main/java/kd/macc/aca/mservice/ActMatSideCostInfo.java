package kd.macc.aca.mservice;

import java.util.List;
import java.util.Map;

/**
 * 获取物料的定额成本信息服务
 */
public interface ActMatSideCostInfo {

    /**
     * Returns, per entry id, the {price, element, subelement} maps of the quota price valid now.
     */
    Map<Long, List<Map<String, Object>>> getSideMaterialPrice(Long orgId, Long costAccountId, List<Map<String, Object>> params);
}
