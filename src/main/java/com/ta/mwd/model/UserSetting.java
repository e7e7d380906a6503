package com.ta.mwd.model;

/**
 * One setting row with three Integer ids and a String value. Each id stays null until set, so
 * unboxing it to int before then throws NullPointerException.
 */
public class UserSetting {

	private Integer userSettingMapId;
	private Integer userId;
	private Integer userSettingLuId;
	/**
	 * The value is held only as text, so numeric or boolean use has to parse it.
	 */
	private String userSettingValue;
	
	
	
	/**
	 * @return the userSettingMapId
	 */
	public Integer getUserSettingMapId() {
		return userSettingMapId;
	}
	/**
	 * @param userSettingMapId the userSettingMapId to set
	 */
	public void setUserSettingMapId(Integer userSettingMapId) {
		this.userSettingMapId = userSettingMapId;
	}
	/**
	 * @return the userId
	 */
	public Integer getUserId() {
		return userId;
	}
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	/**
	 * @return the userSettingLuId
	 */
	public Integer getUserSettingLuId() {
		return userSettingLuId;
	}
	/**
	 * @param userSettingLuId the userSettingLuId to set
	 */
	public void setUserSettingLuId(Integer userSettingLuId) {
		this.userSettingLuId = userSettingLuId;
	}
	/**
	 * @return the userSettingValue
	 */
	public String getUserSettingValue() {
		return userSettingValue;
	}
	/**
	 * @param userSettingValue the userSettingValue to set
	 */
	public void setUserSettingValue(String userSettingValue) {
		this.userSettingValue = userSettingValue;
	}
	
}
