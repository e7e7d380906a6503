/*
 * Enumerates two device operating systems as constants: ANDROID and IOS.
 */
package com.ta.mwd.model;

public enum OsEnum {
    ANDROID,
    IOS
}
