package com.ta.mwd.model;

import java.util.List;

public interface selectedmultiInterface {
    /**
     * Callback that receives the selected rows together, as one list of integers.
     */
    void onMultiClick(List<Integer> selectedRows);
}
