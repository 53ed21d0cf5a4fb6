/*
 * Plain data holder for one media record: its own id, the attraction, guide and language ids it
 * belongs to, and two path strings. Setters store values as given with no checks, and getters
 * return them unchanged. The int ids stay 0 and the paths stay null until they are set.
 */
package com.jalrivik.dctrail.model;

/**
 * One audio guide: its remote path and its local copy under the language folder.
 */
public class Media {
    private int id;
    private int attractionId;
    private int guideId;
    private int languageId;
    private String path;
    private String sdPath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAttractionId() {
        return attractionId;
    }

    public void setAttractionId(int attractionId) {
        this.attractionId = attractionId;
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public int getLanguageId() {
        return languageId;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSdPath() {
        return sdPath;
    }

    public void setSdPath(String sdPath) {
        this.sdPath = sdPath;
    }
}
