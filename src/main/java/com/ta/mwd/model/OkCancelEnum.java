package com.ta.mwd.model;

/**
 * The enum Ok cancel enum.
 */
public enum OkCancelEnum {

    /**
     * Notice general ok cancel enum.
     */
    NOTICE_GENERAL,

    /**
     * Requires auth contact info ok cancel enum.
     */
    REQUIRES_AUTH_CONTACT_INFO,

    /**
     * Bad email ok cancel enum.
     */
    BAD_EMAIL,

    /**
     * Bad phone ok cancel enum.
     */
    BAD_PHONE,

    /**
     * Create patient failed ok cancel enum.
     */
    CREATE_PATIENT_FAILED,

    /**
     * Workflow complete ok cancel enum.
     */
    WORKFLOW_COMPLETE,

    /**
     * Patient id required ok cancel enum.
     */
    PATIENT_ID_REQUIRED,

    /**
     * Mwd seek emerg attn ok cancel enum.
     */
    MWD_SEEK_EMERG_ATTN,

    /**
     * Mwd seek emerg attn 2 ok cancel enum.
     */
    MWD_SEEK_EMERG_ATTN2,

    /**
     * Must grant camera perm ok cancel enum.
     */
    MUST_GRANT_CAMERA_PERM,

    /**
     * Account locked ok cancel enum.
     */
    ACCOUNT_LOCKED,

    /**
     * After image capture back ok cancel enum.
     */
    AFTER_IMAGE_CAPTURE_BACK,
    /**
     * No connection ok cancel enum.
     */
    NO_CONNECTION,
    /**
     * Debridement ok cancel enum.
     */
    DEBRIDEMENT,
    /**
     * Idle timeout ok cancel enum.
     */
    IDLE_TIMEOUT,
    /**
     * No notes ok cancel enum.
     */
    NO_NOTES,
    /**
     * Session bad or expired ok cancel enum.
     */
    SESSION_BAD_OR_EXPIRED,
    /**
     * No patient data ok cancel enum.
     */
    NO_PATIENT_DATA,
    /**
     * No analysis data ok cancel enum.
     */
    NO_ANALYSIS_DATA,
    /**
     * After note add ok cancel enum.
     */
    AFTER_NOTE_ADD,
    /**
     * Missing note add info ok cancel enum.
     */
    MISSING_NOTE_ADD_INFO,
    /**
     * Logout uncaught exception ok cancel enum.
     */
    LOGOUT_UNCAUGHT_EXCEPTION,
    /**
     * After patient add ok cancel enum.
     */
    AFTER_PATIENT_ADD,
    /**
     * Missing patient add info ok cancel enum.
     */
    MISSING_PATIENT_ADD_INFO,
    /**
     * Re login ok cancel enum.
     */
    RE_LOGIN,
    /**
     * Missing login info ok cancel enum.
     */
    MISSING_LOGIN_INFO,
    /**
     * Bad login ok cancel enum.
     */
    BAD_LOGIN,
    /**
     * Reset password ok cancel enum.
     */
    RESET_PASSWORD,
    /**
     * Help ok cancel enum.
     */
    HELP,
    /**
     * About ok cancel enum.
     */
    ABOUT,
    /**
     * Logout ok cancel enum.
     */
    LOGOUT,
    /**
     * Logout doc form ok cancel enum.
     */
    LOGOUT_DOC_FORM,
    /**
     * No wounds found ok cancel enum.
     */
    NO_WOUNDS_FOUND,
    /**
     * Capture continue ok cancel enum.
     */
    CAPTURE_CONTINUE};
