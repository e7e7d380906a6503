/*
 * Holds a facility's id, name and description together with its departments in two forms, a set of
 * ids and a set of Department objects.
 */
package com.ta.mwd.model;

import java.util.Set;

/**
 * A facility and its departments. departmentIds and departmentList are set separately, and
 * nothing here keeps them matching.
 */
public class Facility {
    /**
     * Integer, so it is null until set; compare ids with equals and not ==, because boxed values
     * outside the small cached range differ by identity.
     */
    private Integer facilityId;
    private String facilityName;
    private String facilityDescription;
    /**
     * Typed only as Set, so callers should not count on any order, and a repeated id is held once.
     */
    private Set<Integer> departmentIds;
    private Set<Department> departmentList;

    public Integer getFacilityId() {
        return facilityId;
    }

    public void setFacilityId(Integer facilityId) {
        this.facilityId = facilityId;
    }

    public String getFacilityName() {
        return facilityName;
    }

    public void setFacilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    public String getFacilityDescription() {
        return facilityDescription;
    }

    public void setFacilityDescription(String facilityDescription) {
        this.facilityDescription = facilityDescription;
    }

    public Set<Integer> getDepartmentIds() {
        return departmentIds;
    }

    public void setDepartmentIds(Set<Integer> departmentIds) {
        this.departmentIds = departmentIds;
    }

    public Set<Department> getDepartmentList() {
        return departmentList;
    }

    public void setDepartmentList(Set<Department> departmentList) {
        this.departmentList = departmentList;
    }
}
