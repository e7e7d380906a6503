package com.ta.mwd.model;

/**
 * A tunnel of an evaluation. The app only carries it; it reads none of its state.
 */
public class Tunnel {
}
