/*
 * Empty type with no state or behaviour, used by WoundEvaluation's image fields.
 */
package com.ta.mwd.model;

public class WoundImage {
}
