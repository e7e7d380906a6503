package com.ta.mwd.model;

/**
 * An undermining as stored with an evaluation. The app only carries it; it reads none of its state.
 */
public class WoundUndermine {
}
