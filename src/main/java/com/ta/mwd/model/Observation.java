package com.ta.mwd.model;

import java.io.Serializable;
import java.util.List;

/**
 * Represents an Observation.
 */
public class Observation implements Serializable {

    /**
     * Serializable with no declared serialVersionUID, so changing fields stops older serialized
     * copies from reading back. Nested obsList entries are Observations too. The List objects held
     * must themselves be serializable for writing to succeed.
     */
    private Integer obsId;
    private String obsLabel;
    private Integer obsTypeId;
    private String obsTypeLabel;
    private Integer obsUnitId;
    private String obsUnitLabel;
    private Integer obsControlTypeId;
    private String obsControlTypeLabel;
    private Integer obsClassId;
    private String obsClassLabel;
    /**
     * The tree is held three ways: childOf as a parent id, children as child ids, and obsList as
     * nested objects. Nothing here keeps the three in step.
     */
    private Integer childOf;
    private List<Integer> children;
    private List<Observation> obsList;
    /**
     * May be null, so any sort on it must handle that.
     */
    private Integer displayOrder;
    private List<String> oneOf;
    /**
     * active and isDupe are wrappers and read as null until set. Unboxing either unchecked throws
     * NullPointerException.
     */
    private Boolean active;
    private Boolean isDupe;
    /**
     * Child references held as strings, apart from the Integer ids in children.
     */
    private List<String> createdChildren;

    /**
     * Returns createdChildren.
     *
     * @return createdChildren
     */
    public List<String> getCreatedChildren() {
        return createdChildren;
    }

    /**
     * Sets createdChildren.
     *
     * @param createdChildren The createdChildren
     */
    public void setCreatedChildren(List<String> createdChildren) {
        this.createdChildren = createdChildren;
    }

    /**
     * Returns obsId.
     *
     * @return obsId
     */
    public Integer getObsId() {
        return obsId;
    }

    /**
     * Sets obsId.
     *
     * @param obsId The obsId
     */
    public void setObsId(Integer obsId) {
        this.obsId = obsId;
    }

    /**
     * Returns obsLabel.
     *
     * @return obsLabel
     */
    public String getObsLabel() {
        return obsLabel;
    }

    /**
     * Sets obsLabel.
     *
     * @param obsLabel The obsLabel
     */
    public void setObsLabel(String obsLabel) {
        this.obsLabel = obsLabel;
    }

    /**
     * Returns obsTypeId.
     *
     * @return obsTypeId
     */
    public Integer getObsTypeId() {
        return obsTypeId;
    }

    /**
     * Sets obsTypeId.
     *
     * @param obsTypeId The obsTypeId
     */
    public void setObsTypeId(Integer obsTypeId) {
        this.obsTypeId = obsTypeId;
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

    /**
     * Returns obsUnitId.
     *
     * @return obsUnitId
     */
    public Integer getObsUnitId() {
        return obsUnitId;
    }

    /**
     * Sets obsUnitId.
     *
     * @param obsUnitId The obsUnitId
     */
    public void setObsUnitId(Integer obsUnitId) {
        this.obsUnitId = obsUnitId;
    }

    /**
     * Returns obsUnitLabel.
     *
     * @return obsUnitLabel
     */
    public String getObsUnitLabel() {
        return obsUnitLabel;
    }

    /**
     * Sets obsUnitLabel.
     *
     * @param obsUnitLabel The obsUnitLabel
     */
    public void setObsUnitLabel(String obsUnitLabel) {
        this.obsUnitLabel = obsUnitLabel;
    }

    /**
     * Returns obsControlTypeId.
     *
     * @return obsControlTypeId
     */
    public Integer getObsControlTypeId() {
        return obsControlTypeId;
    }

    /**
     * Sets obsControlTypeId.
     *
     * @param obsControlTypeId The obsControlTypeId
     */
    public void setObsControlTypeId(Integer obsControlTypeId) {
        this.obsControlTypeId = obsControlTypeId;
    }

    /**
     * Returns obsControlTypeLabel.
     *
     * @return obsControlTypeLabel
     */
    public String getObsControlTypeLabel() {
        return obsControlTypeLabel;
    }

    /**
     * Sets obsControlTypeLabel.
     *
     * @param obsControlTypeLabel The obsControlTypeLabel
     */
    public void setObsControlTypeLabel(String obsControlTypeLabel) {
        this.obsControlTypeLabel = obsControlTypeLabel;
    }

    /**
     * Returns obsClassId.
     *
     * @return obsClassId
     */
    public Integer getObsClassId() {
        return obsClassId;
    }

    /**
     * Sets obsClassId.
     *
     * @param obsClassId The obsClassId
     */
    public void setObsClassId(Integer obsClassId) {
        this.obsClassId = obsClassId;
    }

    /**
     * Returns obsClassLabel.
     *
     * @return obsClassLabel
     */
    public String getObsClassLabel() {
        return obsClassLabel;
    }

    /**
     * Sets obsClassLabel.
     *
     * @param obsClassLabel The obsClassLabel
     */
    public void setObsClassLabel(String obsClassLabel) {
        this.obsClassLabel = obsClassLabel;
    }

    /**
     * Returns childOf.
     *
     * @return childOf
     */
    public Integer getChildOf() {
        return childOf;
    }

    /**
     * Sets childOf.
     *
     * @param childOf The childOf
     */
    public void setChildOf(Integer childOf) {
        this.childOf = childOf;
    }

    /**
     * Returns children.
     *
     * @return children
     */
    public List<Integer> getChildren() {
        return children;
    }

    /**
     * Sets children.
     *
     * @param children The children
     */
    public void setChildren(List<Integer> children) {
        this.children = children;
    }

    /**
     * Returns obsList.
     *
     * @return obsList
     */
    public List<Observation> getObsList() {
        return obsList;
    }

    /**
     * Sets obsList.
     *
     * @param obsList The obsList
     */
    public void setObsList(List<Observation> obsList) {
        this.obsList = obsList;
    }

    /**
     * Returns displayOrder.
     *
     * @return displayOrder
     */
    public Integer getDisplayOrder() {
        return displayOrder;
    }

    /**
     * Sets displayOrder.
     *
     * @param displayOrder The displayOrder
     */
    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    /**
     * Returns oneOf.
     *
     * @return oneOf
     */
    public List<String> getOneOf() {
        return oneOf;
    }

    /**
     * Sets oneOf.
     *
     * @param oneOf The oneOf
     */
    public void setOneOf(List<String> oneOf) {
        this.oneOf = oneOf;
    }

    /**
     * Returns active.
     *
     * @return active
     */
    public Boolean getActive() {
        return active;
    }

    /**
     * Sets active.
     *
     * @param active The active
     */
    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Returns isDupe.
     *
     * @return isDupe
     */
    public Boolean getDupe() {
        // Java Beans introspection names this property dupe, not isDupe.
        return isDupe;
    }

    /**
     * Sets isDupe.
     *
     * @param dupe The isDupe
     */
    public void setDupe(Boolean dupe) {
        isDupe = dupe;
    }
}
