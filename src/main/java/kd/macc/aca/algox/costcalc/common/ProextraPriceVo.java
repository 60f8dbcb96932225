/*
 * Carries one quota price line: cost element id, subelement id and price, all nullable with no
 * checks. buildProextraPriceDataSet returns lists of these per key, and the example and tests read
 * subelement and price.
 */
package kd.macc.aca.algox.costcalc.common;

import java.math.BigDecimal;

/**
 * 定额价格：成本要素、成本子要素和价格
 */
public class ProextraPriceVo {

    private Long element;
    private Long subelement;
    private BigDecimal price;

    public Long getElement() {
        return element;
    }

    public void setElement(Long element) {
        this.element = element;
    }

    public Long getSubelement() {
        return subelement;
    }

    public void setSubelement(Long subelement) {
        this.subelement = subelement;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
