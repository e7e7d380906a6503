package com.ta.mwd.model;

/**
 * A tunnel as stored with an evaluation or analysis. The app only carries it; it reads none of its state.
 */
public class WoundTunnel {
}
