/*
 * Carries a map from string keys to lists of User objects in one mutable holder with a plain
 * getter and setter.
 */
package com.ta.mwd.model;

import java.util.List;
import java.util.Map;

public class EmailListWrapper {

    private Map<String, List<User>>  emailListMap;

    public Map<String, List<User>>  getEmailListMap() {
        return emailListMap;
    }

    public void setEmailListMap(Map<String, List<User>>  emailListMap) {
        this.emailListMap = emailListMap;
    }
}
