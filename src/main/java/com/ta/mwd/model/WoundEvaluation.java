/*
 * Carries one wound evaluation as a mutable bean: ids for the wound, the user and linked
 * evaluations, ids of chosen documentation options, analysis results, images as Base64 text,
 * formulary, tunnel, undermine and note lists, and status flags. Every accessor only stores or
 * returns a reference, so no field is derived from another. Related values, such as tunnelMap and
 * tunnelList, or created and createdString, agree only if callers keep them so. The nested
 * EvalComparator enum supplies orderings: CREATED compares created timestamps, woundEvalSortDesc
 * reverses any comparator, and getWoundEvalComparator chains several options, moving to the next
 * one only on a tie.
 */
package com.ta.mwd.model;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class WoundEvaluation {
    /**
     * Boxed ids start as null, which a caller can tell apart from 0; unboxing a null id into an
     * int throws NullPointerException.
     */
    private Integer woundEvaluationId;
    private Integer woundId;
    /**
     * This is a primitive long, so an unset date reads as 0, not null. The created field further
     * down is a boxed Long that can be null, and the CREATED ordering uses created rather than
     * this field.
     */
    private long evaluationDate;
    private String evaluationLocation;
    /**
     * These Boolean flags have three states: null, false and true. Testing one directly in an if
     * unboxes it and throws NullPointerException when it is null, while Boolean.TRUE.equals(flag)
     * treats null as false.
     */
    private Boolean debridement;
    private Boolean useFlashImage;
    private Boolean healed;
    /**
     * Each of these holds the id of one chosen option, not the option itself. WoundDocumentation
     * holds the full option lists, and nothing here checks that an id appears among them.
     */
    private Integer drainAmountId;
    private Integer drainDescriptionId;
    private Integer odorId;
    private Integer periwoundId;
    private Integer woundbedAssessmentId;
    private Integer marginDetailId;
    private Integer painId;
    private Integer pressureUlcerStageId;

    private Integer userId;
    /**
     * woundAnalysis and the flat compassWidth through surfaceArea fields below are set separately,
     * and no setter here copies values between them.
     */
    private WoundAnalysis woundAnalysis;
    private String rawImage;
    /**
     * As with any Map, this holds at most one WoundImage per ImageTypeEnum key. The single
     * woundImage field further down is independent of it.
     */
    private Map<ImageTypeEnum, WoundImage> woundImageMap;
    private List<Formulary> formularyList;
    private Boolean complete;
    private WoundDocumentation woundDoc;
    /**
     * tunnelMap, tunnelList and woundTunnelList are three separate references, and no accessor
     * keeps them in step.
     */
    private Map<String, Tunnel> tunnelMap;
    private List<Tunnel> tunnelList;

    /**
     * Image data is carried as Base64 text in rawImage, galleryImageBase64, thumbImageBase64 and
     * imageBase64. Base64 grows the size by about a third, so 3 MB of image bytes become about 4
     * MB of characters.
     */
    private String galleryImageBase64;

    private Boolean noWound;
    private Boolean noDot;
    private Boolean exceedsMaxAngle;

    private BigDecimal depth;

    private Boolean approved;
    private WoundImage woundImage;

    /**
     * These hold only ids, not the evaluations themselves, and either one stays null until set.
     */
    private Integer prevEvalId;
    private Integer nextEvalId;
    /**
     * prevWoundAnalysis and prevDepth are held apart from woundAnalysis and depth, and nothing
     * here fills them from the evaluation named by prevEvalId.
     */
    private WoundAnalysis prevWoundAnalysis;
    private Integer v1EvalId;
    private Integer newEvalIdForNewWound;
    private Integer newEvalIdForExistingWound;
    private BigDecimal prevDepth;

    /**
     * undermineList and woundUndermineList are separate lists with different element types.
     */
    private List<Undermine> undermineList;
    private BigDecimal compassWidth;
    private BigDecimal compassHeight;
    private BigDecimal ellipseWidth;
    private BigDecimal ellipseHeight;
    private BigDecimal maxlenWidth;
    private BigDecimal maxlenHeight;
    private BigDecimal surfaceArea;

    /**
     * Formulary choices live in four separate fields: formularyList, offlineFormularySelected,
     * selectedFormulary, and evalFormularyList of WoundEvalFormulary records. Setting one leaves
     * the others unchanged.
     */
    private List<Integer> offlineFormularySelected;
    private String createdString;

    /**
     * analysisPending and analysisFailed are independent flags, so any combination of true, false
     * or null can be stored.
     */
    private Boolean analysisPending;
    private Boolean analysisFailed;

    private List<Integer> evalObservationList;

    private List<WoundEvalFormulary> evalFormularyList;

    private List<WoundTunnel> woundTunnelList;
    private List<WoundUndermine> woundUndermineList;

    private User user;

    private List<ObservationSelected> selectedObservations;

    private String thumbImageBase64;

    private List<Integer> selectedFormulary;

    /**
     * evalSort and evalSortDirection are only stored; the static comparator factories below take
     * their choices as arguments instead of reading these fields.
     */
    private EvalComparator evalSort;

    private WoundEvalSortDirection evalSortDirection;

    private Integer galleryImageWidth;

    private Integer galleryImageHeight;

    /**
     * EvalComparator.CREATED compares this boxed creation time, so a null here makes that
     * comparison throw.
     */
    private Long created;

    private List<Note> noteList;

    /**
     * notes is a single string and noteList is a list of Note objects, and the two are set
     * separately.
     */
    private String notes;

    private EvalCreateStageTwo stageTwo;

    /**
     * imageBase64 is declared after these accessors, which Java allows because field declaration
     * order does not matter for use inside methods.
     */
    public String getImageBase64() {
        return imageBase64;
    }

    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }

    private String imageBase64;

    public Integer getWoundEvaluationId() {
        return woundEvaluationId;
    }

    public void setWoundEvaluationId(Integer woundEvaluationId) {
        this.woundEvaluationId = woundEvaluationId;
    }

    public Integer getWoundId() {
        return woundId;
    }

    public void setWoundId(Integer woundId) {
        this.woundId = woundId;
    }

    public long getEvaluationDate() {
        return evaluationDate;
    }

    public void setEvaluationDate(long evaluationDate) {
        this.evaluationDate = evaluationDate;
    }

    public String getEvaluationLocation() {
        return evaluationLocation;
    }

    public void setEvaluationLocation(String evaluationLocation) {
        this.evaluationLocation = evaluationLocation;
    }

    public Boolean getDebridement() {
        return debridement;
    }

    public void setDebridement(Boolean debridement) {
        this.debridement = debridement;
    }

    public Boolean getUseFlashImage() {
        return useFlashImage;
    }

    public void setUseFlashImage(Boolean useFlashImage) {
        this.useFlashImage = useFlashImage;
    }

    public BigDecimal getCompassWidth() {
        return compassWidth;
    }

    public void setCompassWidth(BigDecimal compassWidth) {
        this.compassWidth = compassWidth;
    }

    public BigDecimal getCompassHeight() {
        return compassHeight;
    }

    public void setCompassHeight(BigDecimal compassHeight) {
        this.compassHeight = compassHeight;
    }

    public BigDecimal getEllipseWidth() {
        return ellipseWidth;
    }

    public void setEllipseWidth(BigDecimal ellipseWidth) {
        this.ellipseWidth = ellipseWidth;
    }

    public BigDecimal getEllipseHeight() {
        return ellipseHeight;
    }

    public void setEllipseHeight(BigDecimal ellipseHeight) {
        this.ellipseHeight = ellipseHeight;
    }

    public BigDecimal getMaxlenWidth() {
        return maxlenWidth;
    }

    public void setMaxlenWidth(BigDecimal maxlenWidth) {
        this.maxlenWidth = maxlenWidth;
    }

    public BigDecimal getMaxlenHeight() {
        return maxlenHeight;
    }

    public void setMaxlenHeight(BigDecimal maxlenHeight) {
        this.maxlenHeight = maxlenHeight;
    }

    public BigDecimal getSurfaceArea() {
        return surfaceArea;
    }

    public void setSurfaceArea(BigDecimal surfaceArea) {
        this.surfaceArea = surfaceArea;
    }

    public Boolean getHealed() {
        return healed;
    }

    public void setHealed(Boolean healed) {
        this.healed = healed;
    }

    public Integer getDrainAmountId() {
        return drainAmountId;
    }

    public void setDrainAmountId(Integer drainAmountId) {
        this.drainAmountId = drainAmountId;
    }

    public Integer getDrainDescriptionId() {
        return drainDescriptionId;
    }

    public void setDrainDescriptionId(Integer drainDescriptionId) {
        this.drainDescriptionId = drainDescriptionId;
    }

    public Integer getOdorId() {
        return odorId;
    }

    public void setOdorId(Integer odorId) {
        this.odorId = odorId;
    }

    public Integer getPeriwoundId() {
        return periwoundId;
    }

    public void setPeriwoundId(Integer periwoundId) {
        this.periwoundId = periwoundId;
    }

    public Integer getWoundbedAssessmentId() {
        return woundbedAssessmentId;
    }

    public void setWoundbedAssessmentId(Integer woundbedAssessmentId) {
        this.woundbedAssessmentId = woundbedAssessmentId;
    }

    public Integer getMarginDetailId() {
        return marginDetailId;
    }

    public void setMarginDetailId(Integer marginDetailId) {
        this.marginDetailId = marginDetailId;
    }

    public Integer getPainId() {
        return painId;
    }

    public void setPainId(Integer painId) {
        this.painId = painId;
    }

    public Integer getPressureUlcerStageId() {
        return pressureUlcerStageId;
    }

    public void setPressureUlcerStageId(Integer pressureUlcerStageId) {
        this.pressureUlcerStageId = pressureUlcerStageId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public WoundAnalysis getWoundAnalysis() {
        return woundAnalysis;
    }

    public void setWoundAnalysis(WoundAnalysis woundAnalysis) {
        this.woundAnalysis = woundAnalysis;
    }

    public String getRawImage() {
        return rawImage;
    }

    public void setRawImage(String rawImage) {
        this.rawImage = rawImage;
    }

    public Map<ImageTypeEnum, WoundImage> getWoundImageMap() {
        return woundImageMap;
    }

    public void setWoundImageMap(Map<ImageTypeEnum, WoundImage> woundImageMap) {
        this.woundImageMap = woundImageMap;
    }

    public List<Formulary> getFormularyList() {
        return formularyList;
    }

    public void setFormularyList(List<Formulary> formularyList) {
        this.formularyList = formularyList;
    }

    public Boolean getComplete() {
        return complete;
    }

    public void setComplete(Boolean complete) {
        this.complete = complete;
    }

    public WoundDocumentation getWoundDoc() {
        return woundDoc;
    }

    public void setWoundDoc(WoundDocumentation woundDoc) {
        this.woundDoc = woundDoc;
    }

    public Map<String, Tunnel> getTunnelMap() {
        return tunnelMap;
    }

    public void setTunnelMap(Map<String, Tunnel> tunnelMap) {
        this.tunnelMap = tunnelMap;
    }

    public BigDecimal getDepth() {
        return depth;
    }

    public void setDepth(BigDecimal depth) {
        this.depth = depth;
    }

    public List<Tunnel> getTunnelList() {
        return tunnelList;
    }

    public void setTunnelList(List<Tunnel> tunnelList) {
        this.tunnelList = tunnelList;
    }

    public String getGalleryImageBase64() {
        return galleryImageBase64;
    }

    public void setGalleryImageBase64(String galleryImageBase64) {
        this.galleryImageBase64 = galleryImageBase64;
    }

    public Boolean getNoWound() {
        return noWound;
    }

    public void setNoWound(Boolean noWound) {
        this.noWound = noWound;
    }

    public Boolean getNoDot() {
        return noDot;
    }

    public void setNoDot(Boolean noDot) {
        this.noDot = noDot;
    }

    public Boolean getExceedsMaxAngle() {
        return exceedsMaxAngle;
    }

    public void setExceedsMaxAngle(Boolean exceedsMaxAngle) {
        this.exceedsMaxAngle = exceedsMaxAngle;
    }

    public Boolean getApproved() {
        return approved;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public WoundImage getWoundImage() {
        return woundImage;
    }

    public void setWoundImage(WoundImage woundImage) {
        this.woundImage = woundImage;
    }

    public Integer getPrevEvalId() {
        return prevEvalId;
    }

    public void setPrevEvalId(Integer prevEvalId) {
        this.prevEvalId = prevEvalId;
    }

    public Integer getNextEvalId() {
        return nextEvalId;
    }

    public void setNextEvalId(Integer nextEvalId) {
        this.nextEvalId = nextEvalId;
    }

    public WoundAnalysis getPrevWoundAnalysis() {
        return prevWoundAnalysis;
    }

    public void setPrevWoundAnalysis(WoundAnalysis prevWoundAnalysis) {
        this.prevWoundAnalysis = prevWoundAnalysis;
    }

    public Integer getV1EvalId() {
        return v1EvalId;
    }

    public void setV1EvalId(Integer v1EvalId) {
        this.v1EvalId = v1EvalId;
    }

    public Integer getNewEvalIdForNewWound() {
        return newEvalIdForNewWound;
    }

    public void setNewEvalIdForNewWound(Integer newEvalIdForNewWound) {
        this.newEvalIdForNewWound = newEvalIdForNewWound;
    }

    public Integer getNewEvalIdForExistingWound() {
        return newEvalIdForExistingWound;
    }

    public void setNewEvalIdForExistingWound(Integer newEvalIdForExistingWound) {
        this.newEvalIdForExistingWound = newEvalIdForExistingWound;
    }

    public BigDecimal getPrevDepth() {
        return prevDepth;
    }

    public void setPrevDepth(BigDecimal prevDepth) {
        this.prevDepth = prevDepth;
    }

    public List<Undermine> getUndermineList() {
        return undermineList;
    }

    public void setUndermineList(List<Undermine> undermineList) {
        this.undermineList = undermineList;
    }

    public List<Integer> getOfflineFormularySelected() {
        return offlineFormularySelected;
    }

    public void setOfflineFormularySelected(List<Integer> offlineFormularySelected) {
        this.offlineFormularySelected = offlineFormularySelected;
    }

    public String getCreatedString() {
        return createdString;
    }

    public void setCreatedString(String createdString) {
        this.createdString = createdString;
    }

    public Boolean getAnalysisPending() {
        return analysisPending;
    }

    public void setAnalysisPending(Boolean analysisPending) {
        this.analysisPending = analysisPending;
    }

    public Boolean getAnalysisFailed() {
        return analysisFailed;
    }

    public void setAnalysisFailed(Boolean analysisFailed) {
        this.analysisFailed = analysisFailed;
    }

    public List<Integer> getEvalObservationList() {
        return evalObservationList;
    }

    public void setEvalObservationList(List<Integer> evalObservationList) {
        this.evalObservationList = evalObservationList;
    }

    public List<WoundEvalFormulary> getEvalFormularyList() {
        return evalFormularyList;
    }

    public void setEvalFormularyList(List<WoundEvalFormulary> evalFormularyList) {
        this.evalFormularyList = evalFormularyList;
    }

    public List<WoundTunnel> getWoundTunnelList() {
        return woundTunnelList;
    }

    public void setWoundTunnelList(List<WoundTunnel> woundTunnelList) {
        this.woundTunnelList = woundTunnelList;
    }

    public List<WoundUndermine> getWoundUndermineList() {
        return woundUndermineList;
    }

    public void setWoundUndermineList(List<WoundUndermine> woundUndermineList) {
        this.woundUndermineList = woundUndermineList;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<ObservationSelected> getSelectedObservations() {
        return selectedObservations;
    }

    public void setSelectedObservations(List<ObservationSelected> selectedObservations) {
        this.selectedObservations = selectedObservations;
    }

    public String getThumbImageBase64() {
        return thumbImageBase64;
    }

    public void setThumbImageBase64(String thumbImageBase64) {
        this.thumbImageBase64 = thumbImageBase64;
    }

    public List<Integer> getSelectedFormulary() {
        return selectedFormulary;
    }

    public void setSelectedFormulary(List<Integer> selectedFormulary) {
        this.selectedFormulary = selectedFormulary;
    }

    public EvalComparator getEvalSort() {
        return evalSort;
    }

    public void setEvalSort(EvalComparator evalSort) {
        this.evalSort = evalSort;
    }

    public WoundEvalSortDirection getEvalSortDirection() {
        return evalSortDirection;
    }

    public void setEvalSortDirection(WoundEvalSortDirection evalSortDirection) {
        this.evalSortDirection = evalSortDirection;
    }

    public Integer getGalleryImageWidth() {
        return galleryImageWidth;
    }

    public void setGalleryImageWidth(Integer galleryImageWidth) {
        this.galleryImageWidth = galleryImageWidth;
    }

    public Integer getGalleryImageHeight() {
        return galleryImageHeight;
    }

    public void setGalleryImageHeight(Integer galleryImageHeight) {
        this.galleryImageHeight = galleryImageHeight;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public List<Note> getNoteList() {
        return noteList;
    }

    public void setNoteList(List<Note> noteList) {
        this.noteList = noteList;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public EvalCreateStageTwo getStageTwo() {
        return stageTwo;
    }

    public void setStageTwo(EvalCreateStageTwo stageTwo) {
        this.stageTwo = stageTwo;
    }

    /**
     * Each constant implements compare in its own body because the enum itself does not, so a
     * constant added without a body will not compile. Since each constant is also a Comparator, it
     * can be passed straight to List.sort.
     */
    public static enum EvalComparator implements Comparator<WoundEvaluation> {
        CREATED() {
            // This delegates to Long.compareTo, so created values 100 and 200 give a negative
            // result and 100 sorts first. A null created value on either side throws
            // NullPointerException.
            public int compare(WoundEvaluation o1, WoundEvaluation o2) {
                return o1.getCreated().compareTo(o2.getCreated());
            }

        };

        /**
         * Wraps any comparator and flips the sign of its result, turning ascending order into
         * descending. With CREATED, comparing created 100 against 200 becomes positive, so 200
         * sorts first. Ties stay 0, so a stable sort keeps tied evaluations in input order.
         */
        public static Comparator<WoundEvaluation> woundEvalSortDesc(final Comparator<WoundEvaluation> other) {
            return new Comparator<WoundEvaluation>() {
                @Override
                public int compare(WoundEvaluation o1, WoundEvaluation o2) {
                    return other.compare(o1, o2) * -1;
                }
            };
        }

        /**
         * Returns a comparator that tries the given options in the order passed and answers with
         * the first non-zero result, so later options only break ties. With no options it reports
         * every pair as equal. The varargs array is captured by reference, so changing an array
         * passed in explicitly changes later comparisons.
         */
        public static Comparator<WoundEvaluation> getWoundEvalComparator(final EvalComparator... multipleOptions) {
            return new Comparator<WoundEvaluation>() {
                @Override
                public int compare(WoundEvaluation o1, WoundEvaluation o2) {
                    int result;
                    for (EvalComparator option: multipleOptions) {
                        result = option.compare(o1, o2);
                        // Returning on the first non-zero result means an option never runs once
                        // an earlier one has decided the order; given CREATED followed by a second
                        // option, the second runs only for evaluations with equal created values.
                        if (result != 0) {
                            return result;
                        }
                    }
                    // Reached when every option tied, or when no option was given.
                    return 0;
                }
            };
        }
    }
}
