package com.ta.mwd.model;

/**
 * One facility-department pair offered in a selection list, with its checked state.
 */
public class FacilityDepartment {
    private Facility facility;
    private Department department;
    /**
     * Primitive, so it reads false until set.
     */
    private boolean ischecked;

    public Facility getFacility() {
        return facility;
    }

    public void setFacility(Facility facility) {
        this.facility = facility;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public boolean isIschecked() {
        return ischecked;
    }

    public void setIschecked(boolean ischecked) {
        this.ischecked = ischecked;
    }
}
