/*
 * A short row in small_conf_info holding what the stored list needs. It is keyed by the same QR
 * code as conference_new, so one code gives one entry. Fields are set one by one through setters;
 * last has no setter and changes only through setNow.
 */
package com.zallatra.zallatra.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Summary of a conference for the stored list, sorted by last.
 */
@DatabaseTable(tableName = "small_conf_info")
public class SmallConfInfo {
    @DatabaseField(id = true)
    private String qrCode;
    @DatabaseField
    private String name;
    @DatabaseField
    private boolean lector;
    @DatabaseField
    private String logo;
    @DatabaseField
    private Boolean VCS;
    // epoch ms
    @DatabaseField
    private long beginDate;
    /**
     * A primitive int, unlike ConferenceNew's Integer, so a row with no value holds 0.
     */
    @DatabaseField
    private int minApi;
    // epoch ms of the last save
    @DatabaseField
    private long last;

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLector(boolean lector) {
        this.lector = lector;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public Boolean getVCS() {
        return VCS;
    }

    public void setVCS(Boolean VCS) {
        this.VCS = VCS;
    }

    public long getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(long beginDate) {
        this.beginDate = beginDate;
    }

    public int getMinApi() {
        return minApi;
    }

    /**
     * Stamps last with the device's wall clock. Call it before each save, since nothing else
     * writes last and a new object keeps 0.
     */
    public void setNow() {
        last = System.currentTimeMillis();
    }
}
