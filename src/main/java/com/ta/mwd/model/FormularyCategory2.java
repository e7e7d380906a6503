/*
 * A plain holder filled through its setters or by deserialising the reply inside Org; dressingList
 * keeps the order it was given and is null until set.
 */
package com.ta.mwd.model;

import java.util.List;

/**
 * A formulary category and the dressings listed under it.
 */
public class FormularyCategory2 {
    private String categoryDesc;
    private List<FormularyDressing2> dressingList;

    public String getCategoryDesc() {
        return categoryDesc;
    }

    public void setCategoryDesc(String categoryDesc) {
        this.categoryDesc = categoryDesc;
    }

    public List<FormularyDressing2> getDressingList() {
        return dressingList;
    }

    public void setDressingList(List<FormularyDressing2> dressingList) {
        this.dressingList = dressingList;
    }
}
