/*
 * Lets callers add amounts that may be missing: null becomes BigDecimal.ZERO, and any other value
 * is returned as the same object.
 */
package kd.macc.aca.algox.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /**
     * null 转为 0
     */
    public static BigDecimal getOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
