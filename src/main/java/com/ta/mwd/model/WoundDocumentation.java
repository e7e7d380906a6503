/*
 * Groups eight lists of documentation options (etiology, pressure ulcer stage, margin detail,
 * wound bed, drain amount, drain type, periwound and odor) behind getters and setters. Each setter
 * keeps the caller's list itself, so adding to or clearing that list afterwards changes what the
 * getter returns. A list that was never set is null, not empty.
 */
package com.ta.mwd.model;

import java.util.List;

public class WoundDocumentation {
    private List<Etiology> etiologyList;
    /**
     * Unlike the other list fields, this one has no List suffix, so its accessors are
     * getPressureUlcerStage and setPressureUlcerStage, and any name-based mapping sees the
     * property pressureUlcerStage.
     */
    private List<PressureUlcerStage> pressureUlcerStage;
    private List<MarginDetail> marginDetailList;
    private List<Woundbed> woundbedList;
    private List<DrainAmount> drainAmountList;
    private List<DrainType> drainTypeList;
    private List<Periwound> periwoundList;
    private List<Odor> odorList;

    public List<Etiology> getEtiologyList() {
        return etiologyList;
    }

    public void setEtiologyList(List<Etiology> etiologyList) {
        this.etiologyList = etiologyList;
    }

    public List<PressureUlcerStage> getPressureUlcerStage() {
        return pressureUlcerStage;
    }

    public void setPressureUlcerStage(List<PressureUlcerStage> pressureUlcerStage) {
        this.pressureUlcerStage = pressureUlcerStage;
    }

    public List<MarginDetail> getMarginDetailList() {
        return marginDetailList;
    }

    public void setMarginDetailList(List<MarginDetail> marginDetailList) {
        this.marginDetailList = marginDetailList;
    }

    public List<Woundbed> getWoundbedList() {
        return woundbedList;
    }

    public void setWoundbedList(List<Woundbed> woundbedList) {
        this.woundbedList = woundbedList;
    }

    public List<DrainAmount> getDrainAmountList() {
        return drainAmountList;
    }

    public void setDrainAmountList(List<DrainAmount> drainAmountList) {
        this.drainAmountList = drainAmountList;
    }

    public List<DrainType> getDrainTypeList() {
        return drainTypeList;
    }

    public void setDrainTypeList(List<DrainType> drainTypeList) {
        this.drainTypeList = drainTypeList;
    }

    public List<Periwound> getPeriwoundList() {
        return periwoundList;
    }

    public void setPeriwoundList(List<Periwound> periwoundList) {
        this.periwoundList = periwoundList;
    }

    public List<Odor> getOdorList() {
        return odorList;
    }

    public void setOdorList(List<Odor> odorList) {
        this.odorList = odorList;
    }
}
