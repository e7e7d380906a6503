/*
 * Carries the two organisation lists in one object inside the server envelope; both are null until
 * set, and each getter returns the stored list itself.
 */
package com.ta.mwd.model;

import java.util.List;

/**
 * The organisation's observation and formulary lists, as sent at login.
 */
public class Org {
    private List<Observation> observationList;
    private List<FormularyCategory2> formularyList;

    public List<Observation> getObservationList() {
        return observationList;
    }

    public void setObservationList(List<Observation> observationList) {
        this.observationList = observationList;
    }

    public List<FormularyCategory2> getFormularyList() {
        return formularyList;
    }

    public void setFormularyList(List<FormularyCategory2> formularyList) {
        this.formularyList = formularyList;
    }
}
