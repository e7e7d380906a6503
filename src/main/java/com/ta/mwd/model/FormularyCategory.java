/*
 * Pairs a list of Formulary entries with a list of FormularySubcategory entries in one mutable
 * holder. The setters store the given list references as they are, and neither field has a
 * default, so each getter returns null until set.
 */
package com.ta.mwd.model;

import java.util.List;

public class FormularyCategory {

    private List<Formulary> formularyList;
    private List<FormularySubcategory> formularySubcategoryList;

    public List<Formulary> getFormularyList() {
        return formularyList;
    }

    public void setFormularyList(List<Formulary> formularyList) {
        this.formularyList = formularyList;
    }

    public List<FormularySubcategory> getFormularySubcategoryList() {
        return formularySubcategoryList;
    }

    public void setFormularySubcategoryList(List<FormularySubcategory> formularySubcategoryList) {
        this.formularySubcategoryList = formularySubcategoryList;
    }
}
