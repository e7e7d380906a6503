package com.ta.mwd.model;

/**
 * A note on a wound. The server fills user and created; the app sends userId, woundId and note.
 */
public class Note {
    private Integer woundId;
    private Integer userId;
    private String note;
    private User user;
    /**
     * Epoch milliseconds; a primitive, so it reads 0 until set.
     */
    private long created;

    public Integer getWoundId() {
        return woundId;
    }

    public void setWoundId(Integer woundId) {
        this.woundId = woundId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }
}
