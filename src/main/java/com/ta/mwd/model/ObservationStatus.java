/*
 * Pairs a list of observation ids with one Boolean active flag, so a single value covers every id
 * in the list; both fields are null until set.
 */
package com.ta.mwd.model;

import java.util.List;

public class ObservationStatus {

    private List<Integer> observationIdList;

    private Boolean active;

    public List<Integer> getObservationIdList() {
        return observationIdList;
    }

    public void setObservationIdList(List<Integer> observationIdList) {
        this.observationIdList = observationIdList;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
