package com.zallatra.zallatra.agora;

/**
 * Callbacks that AgoraEventHandler passes on to its registered handlers.
 */
public interface AGEventHandler {
    /**
     * type tells which engine event it was, e.g. 9 for an error with code and description.
     */
    void onExtraCallback(int type, Object... data);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    /**
     * True while at least one remote user (translator) is in the channel.
     */
    void onChangeTranslatorCount(boolean isTranslators);
}
