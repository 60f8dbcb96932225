/*
 * Wraps the id of a calc key record, as CalcKeyHelper.getCalcKey returns it.
 */
package kd.macc.cad.common.dto;

/**
 * 计算维度
 */
public class Keycol {

    private final long id;

    public Keycol(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
