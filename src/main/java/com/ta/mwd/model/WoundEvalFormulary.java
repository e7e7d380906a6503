/*
 * Links one evaluation to one formulary entry through five Integer ids with plain getters and
 * setters. The ids are boxed, so null means not set, and unboxing a null into an int throws
 * NullPointerException.
 */
package com.ta.mwd.model;

public class WoundEvalFormulary {
    /**
     * The name matches the id field of WoundEvaluation, whose evalFormularyList holds these
     * records, but nothing here checks that the two agree.
     */
    private Integer woundEvaluationId;
    private Integer woundFormularyId;
    private Integer dressingId;
    private Integer categoryId;
    private Integer subcategoryId;

    public Integer getWoundFormularyId() {
        return woundFormularyId;
    }

    public void setWoundFormularyId(Integer woundFormularyId) {
        this.woundFormularyId = woundFormularyId;
    }

    public Integer getWoundEvaluationId() {
        return woundEvaluationId;
    }

    public void setWoundEvaluationId(Integer woundEvaluationId) {
        this.woundEvaluationId = woundEvaluationId;
    }

    public Integer getDressingId() {
        return dressingId;
    }

    public void setDressingId(Integer dressingId) {
        this.dressingId = dressingId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public Integer getSubcategoryId() {
        return subcategoryId;
    }

    public void setSubcategoryId(Integer subcategoryId) {
        this.subcategoryId = subcategoryId;
    }
}
