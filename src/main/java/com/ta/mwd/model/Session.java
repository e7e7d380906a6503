package com.ta.mwd.model;

import java.util.UUID;

/**
 * valid and offlineMode are Boolean wrappers, so each can be null as well as true or false.
 * Unboxing one that was never set, as in if (getValid()), throws NullPointerException.
 */
public class Session {
	private UUID sessionId;
	private Boolean valid;
	private String vector;
	
	private Boolean offlineMode;
	
	/**
	 * @return the offlineMode
	 */
	public Boolean getOfflineMode() {
		return offlineMode;
	}
	
	/**
	 * @param offlineMode the offlineMode to set
	 */
	public void setOfflineMode(Boolean offlineMode) {
		this.offlineMode = offlineMode;
	}
	
	/**
	 * @return the sessionId
	 */
	public UUID getSessionId() {
		return sessionId;
	}
	
	/**
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(UUID sessionId) {
		this.sessionId = sessionId;
	}
	
	/**
	 * @return the valid
	 */
	public Boolean getValid() {
		return valid;
	}
	
	/**
	 * @param valid the valid to set
	 */
	public void setValid(Boolean valid) {
		this.valid = valid;
	}
	
	/**
	 * @return the vector
	 */
	public String getVector() {
		return vector;
	}
	
	/**
	 * @param vector the vector to set
	 */
	public void setVector(String vector) {
		this.vector = vector;
	}
	
	
}
