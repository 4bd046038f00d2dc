/*
 * Set-only holder for one feedback record: the app's id and version name, the device type and
 * system version, and the user's text, uploaded through its BmobObject superclass. There are no
 * getters, so values must be set before saving and this class never reads them back.
 */
package com.calnotra.bnewmusicplayer.model;

import cn.bmob.v3.BmobObject;

/**
 * One feedback record saved to the Bmob table FeedbackInfo.
 */
public class FeedbackInfo extends BmobObject {
    private String applicationId;
    private String deviceType;
    private String feedbackText;
    private String systemVersion;
    private String versionName;

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setFeedbackText(String feedbackText) {
        this.feedbackText = feedbackText;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
