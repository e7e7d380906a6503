package com.ta.mwd.model;

/**
 * One named setting as sent by the server; both values are Strings.
 */
public class Setting {
    private String settingName;
    private String settingValue;

    public String getSettingName() {
        return settingName;
    }

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }
}
