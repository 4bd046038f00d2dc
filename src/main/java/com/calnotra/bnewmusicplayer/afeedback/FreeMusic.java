/*
 * Holds the backend config as plain getters and setters with no checks, plus two name lists that
 * only grow through addSongNames and addSingerNames. Nothing here reads the backend; callers fill
 * an instance and the rest of the app reads the values back.
 */
package com.calnotra.bnewmusicplayer.afeedback;

import java.util.ArrayList;
import java.util.List;

/**
 * The backend config. A default instance is used until the backend answers: Jamendo-only tabs,
 * no ads, no update dialog.
 */
public class FreeMusic {
    private boolean isJMD;
    private boolean forcedUpdate;
    /**
     * Starts at 1. strategyAD starts at 0, and isJMD and forcedUpdate start false, all by Java
     * defaults.
     */
    private int popupProbability = 1;
    /**
     * promotionHtml and promotionID stay null until set.
     */
    private String promotionHtml;
    private String promotionID;
    private boolean showAD = false;
    private boolean showUpdate = false;
    private boolean tubeDownload = false;
    // 276 or below selects the Jamendo-only tab set.
    private int versionJMD = 276;
    // "2" selects the kiulian engine, anything else NewPipe.
    private String tubeEngine = "1";
    private int strategyAD;
    /**
     * These lists are final and never replaced, so getSongNames and getSingerNames return the same
     * live objects. Callers see later additions and can also add to the lists directly.
     */
    private final List<String> songNames = new ArrayList<>();
    private final List<String> singerNames = new ArrayList<>();

    public boolean isJMD() {
        return isJMD;
    }

    public void setJMD(boolean JMD) {
        isJMD = JMD;
    }

    public boolean isForcedUpdate() {
        return forcedUpdate;
    }

    public void setForcedUpdate(boolean forcedUpdate) {
        this.forcedUpdate = forcedUpdate;
    }

    public int getPopupProbability() {
        return popupProbability;
    }

    public void setPopupProbability(int popupProbability) {
        this.popupProbability = popupProbability;
    }

    public String getPromotionHtml() {
        return promotionHtml;
    }

    public void setPromotionHtml(String promotionHtml) {
        this.promotionHtml = promotionHtml;
    }

    public String getPromotionID() {
        return promotionID;
    }

    public void setPromotionID(String promotionID) {
        this.promotionID = promotionID;
    }

    public boolean isShowAD() {
        return showAD;
    }

    public void setShowAD(boolean showAD) {
        this.showAD = showAD;
    }

    public boolean isShowUpdate() {
        return showUpdate;
    }

    public void setShowUpdate(boolean showUpdate) {
        this.showUpdate = showUpdate;
    }

    public boolean isTubeDownload() {
        return tubeDownload;
    }

    public void setTubeDownload(boolean tubeDownload) {
        this.tubeDownload = tubeDownload;
    }

    public int getVersionJMD() {
        return versionJMD;
    }

    public void setVersionJMD(int versionJMD) {
        // There is no range check. Per the field's rule, any value above 276 leaves the
        // Jamendo-only tab set.
        this.versionJMD = versionJMD;
    }

    public String getTubeEngine() {
        return tubeEngine;
    }

    public void setTubeEngine(String tubeEngine) {
        this.tubeEngine = tubeEngine;
    }

    public int getStrategyAD() {
        return strategyAD;
    }

    public void setStrategyAD(int strategyAD) {
        this.strategyAD = strategyAD;
    }

    public void addSongNames(String name) {
        songNames.add(name);
    }

    public void addSingerNames(String name) {
        singerNames.add(name);
    }

    public List<String> getSongNames() {
        return songNames;
    }

    public List<String> getSingerNames() {
        return singerNames;
    }
}
