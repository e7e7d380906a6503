/*
 * Holds one dressing's id and description as a mutable pair, with a plain getter and setter for
 * each and no null checks.
 */
package com.ta.mwd.model;

public class FormularyDressing2 {
    private Integer dressingId;
    private String dressingDesc;

    public String getDressingDesc() {
        return dressingDesc;
    }

    public void setDressingDesc(String dressingDesc) {
        this.dressingDesc = dressingDesc;
    }

    public Integer getDressingId() {
        return dressingId;
    }

    public void setDressingId(Integer dressingId) {
        this.dressingId = dressingId;
    }
}
