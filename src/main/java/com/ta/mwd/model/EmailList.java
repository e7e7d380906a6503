/*
 * Groups a set of User objects under a list id and a description, with equality and hashing based
 * on listId alone.
 */
package com.ta.mwd.model;

import java.util.Objects;
import java.util.Set;

public class EmailList {
    private String listDesc;
    private Integer listId;
    private Set<User> userList;
    public String getListDesc() {
        return listDesc;
    }

    public void setListDesc(String listDesc) {
        this.listDesc = listDesc;
    }

    public Integer getListId() {
        return listId;
    }

    public void setListId(Integer listId) {
        this.listId = listId;
    }

    public Set<User> getUserList() {
        return userList;
    }

    public void setUserList(Set<User> userList) {
        this.userList = userList;
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }
        if (!(o instanceof  EmailList)) {
            return false;
        }

        EmailList emailListObj = (EmailList)o;
        // Only listId decides equality, so two lists with the same id are equal even when their
        // descriptions or users differ. A null listId makes equals return false for every
        // argument.
        if (this.listId != null) {
             return this.listId.equals(emailListObj.listId);
         }

        return false;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Hashes only listId, matching equals; Objects.hashCode maps a null id to 0, giving 97 * 5
        // + 0 = 485.
        hash = 97 * hash + Objects.hashCode(this.listId);
        return hash;
    }
}
