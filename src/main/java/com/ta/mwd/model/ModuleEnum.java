package com.ta.mwd.model;

/**
 * Server application modules.
 */
public enum ModuleEnum {
    /**
     * Report module.
     */
    REPORT,
    /**
     * Email module.
     */
    EMAIL,
    /**
     * Session module.
     */
    SESSION,
    /**
     * Audit module.
     */
    AUDIT,
    /**
     * Test module.
     */
    TEST,
    /**
     * Test datasource module.
     */
    TEST_DATASOURCE,
    /**
     * Test all datasources module.
     */
    TEST_ALL_DATASOURCES,
    /**
     * Authentication module.
     */
    AUTHENTICATION,
    /**
     * Note module.
     */
    NOTE,
    /**
     * Analysis module.
     */
    ANALYSIS,
    /**
     * Core module.
     */
    CORE,
    /**
     * Wechat module.
     */
    WECHAT,
    /**
     * Auth module.
     */
    AUTH,
    /**
     * Org module.
     */
    ORG,
    /**
     * Visit module.
     */
    VISIT,
    /**
     * Patient module.
     */
    PATIENT,
    /**
     * Wound module.
     */
    WOUND,
    /**
     * User module.
     */
    USER,
    /**
     * Formulary module.
     */
    FORMULARY,
    /**
     * Wounddoc module.
     */
    WOUNDDOC,
    /**
     * Tracey module.
     */
    TRACEY,
    /**
     * Echo module.
     */
    ECHO,
    /**
     * Offline module.
     */
    OFFLINE

}
