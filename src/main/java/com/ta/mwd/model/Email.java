/*
 * Holds one email entry as a mutable bean: its id, a type id, the address and the isAuth flag,
 * with plain getters and setters and no validation.
 */
package com.ta.mwd.model;

public class Email {
    private Integer emailId;
    private Integer emailTypeId;
    private String emailAddress;
    private Boolean isAuth;

    public Integer getEmailId() {
        return emailId;
    }

    public void setEmailId(Integer emailId) {
        this.emailId = emailId;
    }

    public Integer getEmailTypeId() {
        return emailTypeId;
    }

    public void setEmailTypeId(Integer emailTypeId) {
        this.emailTypeId = emailTypeId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Returns a boxed Boolean that may be null, so unboxing it unchecked throws
     * NullPointerException.
     */
    public Boolean getAuth() {
        return isAuth;
    }

    public void setAuth(Boolean auth) {
        isAuth = auth;
    }
}
