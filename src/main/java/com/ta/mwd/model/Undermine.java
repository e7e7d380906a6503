package com.ta.mwd.model;

/**
 * An undermining of an evaluation. The app only carries it; it reads none of its state.
 */
public class Undermine {
}
