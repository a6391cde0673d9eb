package com.zallatra.zallatra.model;

/**
 * Message from the conference WebSocket. data is untyped, so Gson reads a number as a Double.
 */
public class WSMessage {
    private String wtd;
    private Object data;

    public String getWtd() {
        return wtd;
    }

    public Object getData() {
        return data;
    }
}
