// Stand-in for the Agora RTC SDK: the engine callbacks (empty by default) that AgoraEventHandler
// overrides. Whoever plays the service's part calls them on RtcEngine.currentEventHandler().
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    public static class ClientRole {
        public static final int CLIENT_ROLE_AUDIENCE = 2;
    }

    /** Statistics of a call; the callers read none of them. */
    public static class RtcStats {
    }

    /** Volume of one speaker; the callers only pass the array on. */
    public static class AudioVolumeInfo {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onRtcStats(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onStreamInjectedStatus(String url, int uid, int status) {
    }

    public void onRemoteAudioTransportStats(int uid, int delay, int lost, int rxKBitRate) {
    }

    public void onLastmileQuality(int quality) {
    }

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }

    public void onAudioQuality(int uid, int quality, short delay, short lost) {
    }

    public void onError(int err) {
    }

    public void onWarning(int warn) {
    }

    public void onConnectionLost() {
    }

    public void onConnectionInterrupted() {
    }

    public void onAudioRouteChanged(int routing) {
    }
}
