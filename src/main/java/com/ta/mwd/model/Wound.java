package com.ta.mwd.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A wound with its evaluations held three ways: woundEvaluationMap, woundEvaluationList and the
 * single woundEvaluation. Each setter replaces only its own field, so nothing here keeps the three
 * in step.
 */
public class Wound  {

	private Integer woundId;
	private UUID patientId;
	private Integer etiologyId;
	private String etiologyDesc;
	/**
	 * BigDecimal equals also compares scale, so 1.0 and 1.00 differ. Use compareTo when testing
	 * whether two site values match.
	 */
	private BigDecimal sitex;
	private BigDecimal sitey;
	private BigDecimal sitez;
	private String location;
	private Integer modelId;
	
	/**
	 * woundEvaluationCount is an Integer and null until set. mostRecentEvaluationDate is a
	 * primitive long that reads 0 when never set, so check the count or mostRecentEvaluationId
	 * before trusting the date.
	 */
	private Integer woundEvaluationCount;
	private long mostRecentEvaluationDate;
	private Integer mostRecentEvaluationId;
	
	/**
	 * This is a Boolean wrapper, like promptForPostDebridement, so null is a third state. Unboxing
	 * either while unset throws NullPointerException.
	 */
	private Boolean useFlashImage;
	
	private Map<Integer,WoundEvaluation> woundEvaluationMap;
	
	private List<WoundEvaluation> woundEvaluationList;
	
	private WoundEvaluation woundEvaluation;
	
	private String mostRecentThumb;
	
	private Boolean promptForPostDebridement;
	
	
	private Integer v1WoundSeriesId;
	
	/**
	 * woundLocation is separate from location and customLocation, and setting one leaves the
	 * others unchanged.
	 */
	private String woundLocation;

	private List<Note> noteList;
	
	
	/**
	 * @return the noteList
	 */
	public List<Note> getNoteList() {
		return noteList;
	}
	/**
	 * @param noteList the noteList to set
	 */
	public void setNoteList(List<Note> noteList) {
		this.noteList = noteList;
	}
	/**
	 * @return the woundId
	 */
	public Integer getWoundId() {
		return woundId;
	}
	/**
	 * @param woundId the woundId to set
	 */
	public void setWoundId(Integer woundId) {
		this.woundId = woundId;
	}
	/**
	 * @return the patientId
	 */
	public UUID getPatientId() {
		return patientId;
	}
	/**
	 * @param patientId the patientId to set
	 */
	public void setPatientId(UUID patientId) {
		this.patientId = patientId;
	}
	/**
	 * @return the etiologyId
	 */
	public Integer getEtiologyId() {
		return etiologyId;
	}
	/**
	 * @param etiologyId the etiologyId to set
	 */
	public void setEtiologyId(Integer etiologyId) {
		this.etiologyId = etiologyId;
	}
	/**
	 * @return the etiologyDesc
	 */
	public String getEtiologyDesc() {
		return etiologyDesc;
	}
	/**
	 * @param etiologyDesc the etiologyDesc to set
	 */
	public void setEtiologyDesc(String etiologyDesc) {
		this.etiologyDesc = etiologyDesc;
	}
	/**
	 * @return the sitex
	 */
	public BigDecimal getSitex() {
		return sitex;
	}
	/**
	 * @param sitex the sitex to set
	 */
	public void setSitex(BigDecimal sitex) {
		this.sitex = sitex;
	}
	/**
	 * @return the sitey
	 */
	public BigDecimal getSitey() {
		return sitey;
	}
	/**
	 * @param sitey the sitey to set
	 */
	public void setSitey(BigDecimal sitey) {
		this.sitey = sitey;
	}
	/**
	 * @return the sitez
	 */
	public BigDecimal getSitez() {
		return sitez;
	}
	/**
	 * @param sitez the sitez to set
	 */
	public void setSitez(BigDecimal sitez) {
		this.sitez = sitez;
	}
	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}
	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}
	/**
	 * @return the modelId
	 */
	public Integer getModelId() {
		return modelId;
	}
	/**
	 * @param modelId the modelId to set
	 */
	public void setModelId(Integer modelId) {
		this.modelId = modelId;
	}
	/**
	 * @return the woundEvaluationCount
	 */
	public Integer getWoundEvaluationCount() {
		return woundEvaluationCount;
	}
	/**
	 * @param woundEvaluationCount the woundEvaluationCount to set
	 */
	public void setWoundEvaluationCount(Integer woundEvaluationCount) {
		this.woundEvaluationCount = woundEvaluationCount;
	}
	/**
	 * @return the mostRecentEvaluationDate
	 */
	public long getMostRecentEvaluationDate() {
		return mostRecentEvaluationDate;
	}
	/**
	 * @param mostRecentEvaluationDate the mostRecentEvaluationDate to set
	 */
	public void setMostRecentEvaluationDate(long mostRecentEvaluationDate) {
		this.mostRecentEvaluationDate = mostRecentEvaluationDate;
	}
	
	/**
	 * @return the mostRecentEvaluationId
	 */
	public Integer getMostRecentEvaluationId() {
		return mostRecentEvaluationId;
	}
	/**
	 * @param mostRecentEvaluationId the mostRecentEvaluationId to set
	 */
	public void setMostRecentEvaluationId(Integer mostRecentEvaluationId) {
		this.mostRecentEvaluationId = mostRecentEvaluationId;
	}
	/**
	 * @return the useFlashImage
	 */
	public Boolean getUseFlashImage() {
		return useFlashImage;
	}
	/**
	 * @param useFlashImage the useFlashImage to set
	 */
	public void setUseFlashImage(Boolean useFlashImage) {
		this.useFlashImage = useFlashImage;
	}
	/**
	 * @return the woundEvaluationMap
	 */
	public Map<Integer, WoundEvaluation> getWoundEvaluationMap() {
		return woundEvaluationMap;
	}
	/**
	 * @param woundEvaluationMap the woundEvaluationMap to set
	 */
	public void setWoundEvaluationMap(Map<Integer, WoundEvaluation> woundEvaluationMap) {
		// Stores the caller's map itself, so later changes to that map show through this wound.
		this.woundEvaluationMap = woundEvaluationMap;
	}
	/**
	 * @return the woundEvaluationList
	 */
	public List<WoundEvaluation> getWoundEvaluationList() {
		return woundEvaluationList;
	}
	/**
	 * @param woundEvaluationList the woundEvaluationList to set
	 */
	public void setWoundEvaluationList(List<WoundEvaluation> woundEvaluationList) {
		// Also keeps the caller's list, not a copy.
		this.woundEvaluationList = woundEvaluationList;
	}
	/**
	 * @return the woundEvaluation
	 */
	public WoundEvaluation getWoundEvaluation() {
		return woundEvaluation;
	}
	/**
	 * @param woundEvaluation the woundEvaluation to set
	 */
	public void setWoundEvaluation(WoundEvaluation woundEvaluation) {
		this.woundEvaluation = woundEvaluation;
	}
	/**
	 * @return the mostRecentThumb
	 */
	public String getMostRecentThumb() {
		return mostRecentThumb;
	}
	/**
	 * @param mostRecentThumb the mostRecentThumb to set
	 */
	public void setMostRecentThumb(String mostRecentThumb) {
		this.mostRecentThumb = mostRecentThumb;
	}
	
	/**
	 * @return the promptForPostDebridement
	 */
	public Boolean getPromptForPostDebridement() {
		return promptForPostDebridement;
	}
	/**
	 * @param promptForPostDebridement the promptForPostDebridement to set
	 */
	public void setPromptForPostDebridement(Boolean promptForPostDebridement) {
		this.promptForPostDebridement = promptForPostDebridement;
	}
	public Integer getV1WoundSeriesId() {
		return v1WoundSeriesId;
	}
	public void setV1WoundSeriesId(Integer v1WoundSeriesId) {
		this.v1WoundSeriesId = v1WoundSeriesId;
	}
	public String getWoundLocation() {
		return woundLocation;
	}
	public void setWoundLocation(String woundLocation) {
		this.woundLocation = woundLocation;
	}
	/**
	 * woundNumber is declared below these accessors, which works because instance methods may use
	 * a field declared later in the class.
	 */
	public String getWoundNumber() {
		return woundNumber;
	}
	public void setWoundNumber(String woundNumber) {
		this.woundNumber = woundNumber;
	}
	private String woundNumber;

	private String customLocation;
	/**
	 * customId is a String, independent of the Integer woundId.
	 */
	private String customId;
	/**
	 * Holds the whole image as Base64 text, which must be decoded before use. A large image makes
	 * this object correspondingly heavy.
	 */
	private String modelImageBase64;

	public String getCustomLocation() {
		return customLocation;
	}

	public void setCustomLocation(String customLocation) {
		this.customLocation = customLocation;
	}

	public String getCustomId() {
		return customId;
	}

	public void setCustomId(String customId) {
		this.customId = customId;
	}
	public String getModelImageBase64() {
		return modelImageBase64;
	}
	public void setModelImageBase64(String modelImageBase64) {
		this.modelImageBase64 = modelImageBase64;
	}
}
