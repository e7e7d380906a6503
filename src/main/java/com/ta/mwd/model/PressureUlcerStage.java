/*
 * An empty subclass that inherits everything from BaseWoundDoc, adding nothing.
 */
package com.ta.mwd.model;

public class PressureUlcerStage extends BaseWoundDoc {
}
