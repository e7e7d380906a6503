package com.ta.mwd.model;

import java.util.List;
import java.util.Set;

/**
 * The type Eval create stage two.
 */
public class EvalCreateStageTwo {

    /**
     * Tunnel and undermine entries share one element type and differ only by which list holds
     * them.
     */
    private List<TunnelUndermineIntermed> tunnelIntermedList;
    private List<TunnelUndermineIntermed> undermineIntermedList;
    /**
     * A primitive int, so an unset id reads as 0 rather than null.
     */
    private int woundEvaluationId;

    /**
     * A set, so a dressing id added twice is kept once.
     */
    private Set<Integer> selectedDressingIds;

    /**
     * ObservationSelected equality uses only observationId. Two selections of the same observation
     * with different values count as one, and adding the second leaves the first in place.
     */
    private Set<ObservationSelected> newlySelectedObs;

    /**
     * Gets tunnel intermed list.
     *
     * @return the tunnel intermed list
     */
    public List<TunnelUndermineIntermed> getTunnelIntermedList() {
        return tunnelIntermedList;
    }

    /**
     * Sets tunnel intermed list.
     *
     * @param tunnelIntermedList the tunnel intermed list
     */
    public void setTunnelIntermedList(List<TunnelUndermineIntermed> tunnelIntermedList) {
        this.tunnelIntermedList = tunnelIntermedList;
    }

    /**
     * Gets undermine intermed list.
     *
     * @return the undermine intermed list
     */
    public List<TunnelUndermineIntermed> getUndermineIntermedList() {
        return undermineIntermedList;
    }

    /**
     * Sets undermine intermed list.
     *
     * @param undermineIntermedList the undermine intermed list
     */
    public void setUndermineIntermedList(List<TunnelUndermineIntermed> undermineIntermedList) {
        this.undermineIntermedList = undermineIntermedList;
    }

    /**
     * Gets wound evaluation id.
     *
     * @return the wound evaluation id
     */
    public int getWoundEvaluationId() {
        return woundEvaluationId;
    }

    /**
     * Sets wound evaluation id.
     *
     * @param woundEvaluationId the wound evaluation id
     */
    public void setWoundEvaluationId(int woundEvaluationId) {
        this.woundEvaluationId = woundEvaluationId;
    }

    /**
     * Gets selected dressing ids.
     *
     * @return the selected dressing ids
     */
    public Set<Integer> getSelectedDressingIds() {
        return selectedDressingIds;
    }

    /**
     * Sets selected dressing ids.
     *
     * @param selectedDressingIds the selected dressing ids
     */
    public void setSelectedDressingIds(Set<Integer> selectedDressingIds) {
        this.selectedDressingIds = selectedDressingIds;
    }

    /**
     * Gets newly selected obs.
     *
     * @return the newly selected obs
     */
    public Set<ObservationSelected> getNewlySelectedObs() {
        return newlySelectedObs;
    }

    /**
     * Sets newly selected obs.
     *
     * @param newlySelectedObs the newly selected obs
     */
    public void setNewlySelectedObs(Set<ObservationSelected> newlySelectedObs) {
        this.newlySelectedObs = newlySelectedObs;
    }
}
