/*
 * Carries the login request and the auth reply inside the server envelope. Username, password and
 * email go out, and the reply fills the retry counts and the installations list.
 */
package com.ta.mwd.model;

import java.util.List;

/**
 * Login credentials sent to the auth service, and the attempt counts and installations it
 * returns. Counts are wrappers and stay null until the server sets them.
 */
public class Auth {
    private String username;
    private String password;
    private String email;
    /**
     * Both counts are Integer, so code that compares them as ints must check for null first, or
     * the unboxing throws.
     */
    private Integer loginAttempts;
    private Integer maxRetries;
    /**
     * Null in a request the app builds; it is filled from the reply.
     */
    private List<Installation> installations;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getLoginAttempts() {
        return loginAttempts;
    }

    public void setLoginAttempts(Integer loginAttempts) {
        this.loginAttempts = loginAttempts;
    }

    public Integer getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(Integer maxRetries) {
        this.maxRetries = maxRetries;
    }

    public List<Installation> getInstallations() {
        return installations;
    }

    public void setInstallations(List<Installation> installations) {
        this.installations = installations;
    }
}
