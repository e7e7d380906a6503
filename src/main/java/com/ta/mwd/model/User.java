/*
 * Holds one user's numeric id, the five parts of their name and their facilities, each as a
 * mutable property read and set through a plain getter and setter with no checks.
 */
package com.ta.mwd.model;

import java.util.List;

/**
 * A user of the service. Name parts may each be null.
 */
public class User {
    /**
     * Boxed, so it stays null until set.
     */
    private Integer userId;
    private String prefix;
    private String firstName;
    private String middleName;
    private String lastName;
    private String suffix;
    /**
     * Kept by reference and read by position; the department filter test takes its second entry to
     * reach that facility's departments.
     */
    private List<Facility> facilityList;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public List<Facility> getFacilityList() {
        return facilityList;
    }

    public void setFacilityList(List<Facility> facilityList) {
        this.facilityList = facilityList;
    }
}
