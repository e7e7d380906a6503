package com.ta.mwd.model;

/**
 * Server side FaultCodes.
 */
public enum FaultCode {
    /**
     * Session expired fault code.
     */
    SESSION_EXPIRED,
    /**
     * Session invalid fault code.
     */
    SESSION_INVALID,
    /**
     * Username notfound fault code.
     */
    USERNAME_NOTFOUND,
    /**
     * Invalid password fault code.
     */
    INVALID_PASSWORD,
    /**
     * Invalid credentials fault code.
     */
    INVALID_CREDENTIALS,
    /**
     * Max login attempts reached fault code.
     */
    MAX_LOGIN_ATTEMPTS_REACHED
}
