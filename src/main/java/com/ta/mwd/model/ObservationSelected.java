package com.ta.mwd.model;

import java.util.List;
import java.util.Objects;

/**
 * The type Observation selected.
 */
public class ObservationSelected {

    /**
     * Identity is observationId alone. Label, values and selectedIds play no part in equals or
     * hashCode.
     */
    private Integer observationId;
    private String label;
    private String obsTypeLabel;
    /**
     * numericValue and textValue are independent. Both may be set, or both null.
     */
    private Double numericValue;
    private String textValue;
    private List<Integer> selectedIds;

    /**
     * Returns label.
     *
     * @return label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets label.
     *
     * @param label The label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns observationId.
     *
     * @return observationId
     */
    public Integer getObservationId() {
        return observationId;
    }

    /**
     * Sets observationId.
     *
     * @param observationId The observationId
     */
    public void setObservationId(Integer observationId) {
        this.observationId = observationId;
    }

    /**
     * Returns numericValue.
     *
     * @return numericValue
     */
    public Double getNumericValue() {
        return numericValue;
    }

    /**
     * Sets numericValue.
     *
     * @param numericValue The numericValue
     */
    public void setNumericValue(Double numericValue) {
        this.numericValue = numericValue;
    }

    /**
     * Returns textValue.
     *
     * @return textValue
     */
    public String getTextValue() {
        return textValue;
    }

    /**
     * Sets textValue.
     *
     * @param textValue The textValue
     */
    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    /**
     * Returns selectedIds.
     *
     * @return selectedIds
     */
    public List<Integer> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Sets selectedIds.
     *
     * @param selectedIds The selectedIds
     */
    public void setSelectedIds(List<Integer> selectedIds) {
        this.selectedIds = selectedIds;
    }

    /**
     * Returns obsTypeLabel.
     *
     * @return obsTypeLabel
     */
    public String getObsTypeLabel() {
        return obsTypeLabel;
    }

    /**
     * Sets obsTypeLabel.
     *
     * @param obsTypeLabel The obsTypeLabel
     */
    public void setObsTypeLabel(String obsTypeLabel) {
        this.obsTypeLabel = obsTypeLabel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (null == o) {
            return false;
        }
        if (!(o instanceof  ObservationSelected)) {
            return false;
        }

        ObservationSelected selected = (ObservationSelected)o;
        // With a null observationId an instance equals only itself.
        if (this.observationId != null) {
             return this.observationId.equals(selected.observationId);
        }

        return false;
     }

    @Override
    public int hashCode() {
        int hash = 17;
        // A null id hashes to 31*17 = 527, and id 4 gives 531. Changing observationId while the
        // object sits in a hash set leaves it filed under the old hash.
        hash = 31 * hash + Objects.hashCode(observationId);
        return hash;
     }
}
