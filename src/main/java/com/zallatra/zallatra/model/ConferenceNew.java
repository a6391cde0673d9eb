/*
 * A conference row in the conference_new table, one row per QR code, and also the shape Gson fills
 * from the server's JSON. Only the annotated scalar fields reach the table. Several fields (url,
 * minApi, VCS, the dates, rooms) have no setter and are filled only by reflection when parsed or
 * loaded.
 */
package com.zallatra.zallatra.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * A conference as sent by the server. Rooms are not a column; DAOService stores them in their own
 * table.
 */
@DatabaseTable(tableName = "conference_new")
public class ConferenceNew {
    /**
     * The primary key, so a second conference saved with the same QR code targets the same row.
     */
    @DatabaseField(id = true)
    private String qrCode;
    @DatabaseField
    private String name;
    @DatabaseField
    private boolean lector;
    @DatabaseField
    private boolean resonanceSecured;
    @DatabaseField
    private boolean secured;
    @DatabaseField
    private String logo;
    @DatabaseField
    private String url;
    @DatabaseField
    private Integer minApi;
    /**
     * Boxed, like minApi, so a value missing from the JSON stays null, and unboxing it unchecked
     * throws NullPointerException.
     */
    @DatabaseField
    private Boolean VCS;
    // epoch ms
    @DatabaseField
    private long beginDate;
    @DatabaseField
    private long endDate;

    /**
     * Not annotated, so ORMLite neither writes nor reads it, and a conference loaded from its
     * table has this null.
     */
    private List<RoomNew> rooms;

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

    public boolean getLector() {
        return lector;
    }

    public void setLector(boolean lector) {
        this.lector = lector;
    }

    public void setResonanceSecured(boolean resonanceSecured) {
        this.resonanceSecured = resonanceSecured;
    }

    public boolean getSecured() {
        return secured;
    }

    public void setSecured(boolean secured) {
        this.secured = secured;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getUrl() {
        return url;
    }

    public Integer getMinApi() {
        return minApi;
    }

    public Boolean getVCS() {
        return VCS;
    }

    public long getBeginDate() {
        return beginDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public List<RoomNew> getRooms() {
        return rooms;
    }
}
