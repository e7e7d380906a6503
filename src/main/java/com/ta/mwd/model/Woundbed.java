package com.ta.mwd.model;

/**
 * Adds no fields or behaviour of its own; all state comes from BaseWoundDoc.
 */
public class Woundbed extends BaseWoundDoc {

    public Woundbed() {
        super();
    }

}
