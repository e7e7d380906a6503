package com.ta.mwd.model;

/**
 * Common supertype of the wound documentation choices (drain amount, odor, woundbed, ...). The app only carries them; it reads none of their state.
 */
public class BaseWoundDoc {
}
