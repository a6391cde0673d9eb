/*
 * A language given as an ISO code and a display title, held as plain strings that start null.
 */
package com.zallatra.zallatra.model;

public class Lang {
    private String iso;
    private String title;

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
