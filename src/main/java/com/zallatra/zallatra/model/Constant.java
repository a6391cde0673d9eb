package com.zallatra.zallatra.model;

public class Constant {
    /**
     * Protocol level of this build; a server minApi above it means the app must be updated.
     */
    public static final int minApi = 1;
}
