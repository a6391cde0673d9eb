/*
 * A room row in room_new, read through getters only. An opentok room's channel is used as the
 * OpenTok session id, and an agora room's as the Agora channel that is joined.
 */
package com.zallatra.zallatra.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One room of the current conference: a language channel on a media provider ("agora" or
 * OpenTok).
 */
@DatabaseTable(tableName = "room_new")
public class RoomNew {
    /**
     * The row key. The table has no conference column, so ids must differ across all stored rooms.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String langId;
    @DatabaseField
    private String mediaProvider;
    @DatabaseField
    private String appId;
    @DatabaseField
    private String token;
    @DatabaseField
    private String channel;

    public String getLangId() {
        return langId;
    }

    public String getMediaProvider() {
        return mediaProvider;
    }

    public String getAppId() {
        return appId;
    }

    public String getToken() {
        return token;
    }

    public String getChannel() {
        return channel;
    }
}
