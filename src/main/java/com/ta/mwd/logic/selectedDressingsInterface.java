/*
 * Callback that hands its implementer a set of selected integer ids.
 */
package com.ta.mwd.logic;

import java.util.HashSet;

public interface selectedDressingsInterface {
	public void onDepartmentSelection(HashSet<Integer> ids);
}
