/*
 * Holds one department record as a mutable bean: its own id, the id of its facility, a name, a
 * description, a default flag and a creation timestamp. Each field is read and written through a
 * plain getter and setter with no checks. It implements Serializable and every field type is
 * serializable, so a whole instance can be written to an object stream.
 */
package com.ta.mwd.model;

import java.io.Serializable;
import java.sql.Timestamp;

public class Department implements Serializable {
    private Integer departmentId;
    private Integer facilityId;
    private String departmentName;
    private String departmentDescription;
    private Boolean isDefault;
    private Timestamp created;

    public Integer getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(Integer departmentId) {
        this.departmentId = departmentId;
    }

    public Integer getFacilityId() {
        return facilityId;
    }

    public void setFacilityId(Integer facilityId) {
        this.facilityId = facilityId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getDepartmentDescription() {
        return departmentDescription;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    /**
     * Returns a boxed Boolean that stays null until set, so unboxing it without a null check
     * throws NullPointerException.
     */
    public Boolean getDefault() {
        return isDefault;
    }

    public void setDefault(Boolean aDefault) {
        isDefault = aDefault;
    }

    public Timestamp getCreated() {
        return created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }
}
