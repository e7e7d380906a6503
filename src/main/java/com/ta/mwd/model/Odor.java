/*
 * Adds no members to BaseWoundDoc; it only gives its entries a separate type.
 */
package com.ta.mwd.model;

public class Odor extends BaseWoundDoc {

}
