package com.ta.mwd.model;

/**
 * A formulary subcategory. The app only carries it; it reads none of its state.
 */
public class FormularySubcategory {
}
