package com.ta.mwd.model;

/**
 * A formulary entry of an evaluation or category. The app only carries it; it reads none of its state.
 */
public class Formulary {
}
