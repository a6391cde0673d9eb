/*
 * Runs an Agora RtcEngine as an audience member of a live broadcasting channel and passes engine
 * callbacks on to registered AGEventHandler listeners. createAndConnect builds the engine and
 * starts the first join. Calls to joinChannel while a join is pending or active store the new
 * target and leave, and onLeaveChannel joins the stored target. Remote users joining and going
 * offline are counted, and listeners learn only whether any remain. Several callbacks reach
 * listeners through onExtraCallback as a numeric code plus raw arguments.
 */
package com.zallatra.zallatra.agora;

import android.content.Context;
import android.util.Log;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.concurrent.ConcurrentHashMap;

public class AgoraEventHandler {

    private String LOG_TAG = getClass().getCanonicalName();

    /**
     * isConnectingToChannel holds from a successful joinChannel call until onJoinChannelSuccess,
     * and isOnChannel from then until a leave or a lost connection. isNeedToConnect marks a switch
     * to the stored token and channel.
     */
    private boolean isConnectingToChannel = false;
    private boolean isOnChannel = false;
    private boolean isNeedToConnect = false;
    private String token;
    private String channel;

    /**
     * Counts remote users added by onUserJoined, minus those removed by onUserOffline, since the
     * last reset.
     */
    private int translatorCount = 0;

    /**
     * The map serves as a concurrent set whose values are ignored, so adding a handler twice keeps
     * one entry. Loops over its keys do not throw if handlers are added or removed meanwhile.
     */
    private final ConcurrentHashMap<AGEventHandler, Integer> mEventHandlerList = new ConcurrentHashMap<AGEventHandler, Integer>();

    private RtcEngine rtcEngine;
    private final Context mContext;

    public AgoraEventHandler(Context ctx) {
        mContext = ctx;
    }

    /**
     * Passing mRtcEventHandler here routes every engine callback into this class. On any exception
     * the engine is set to null, which turns later joinChannel and leaveChannel calls into no-ops.
     */
    public void createAndConnect(String appId, String token, String channel) {
        try {
            rtcEngine = RtcEngine.create(mContext, appId, mRtcEventHandler);
            rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            rtcEngine.setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE);
            joinChannel(token, channel);
        } catch (Exception e) {
            rtcEngine = null;
            Log.e(LOG_TAG, String.valueOf(e.getLocalizedMessage()));
        }
    }

    /**
     * This does nothing while a join is still pending. In that case onJoinChannelSuccess leaves
     * once the join succeeds, and onLeaveChannel reports the leave.
     */
    public void leaveChannel() {
        if ((rtcEngine != null) && isOnChannel) {
            rtcEngine.leaveChannel();
        }
    }

    public void joinChannel(String token, String channel) {
        if (rtcEngine == null) {
            return;
        }
        // When already busy, the target is stored and the channel is left (a pending join is left
        // once it succeeds). onLeaveChannel then joins the stored token and channel.
        if (isConnectingToChannel || isOnChannel) {
            // Remember the target channel and rejoin once the current one is left
            isNeedToConnect = true;
            this.token = token;
            this.channel = channel;
            leaveChannel();
        } else {
            isConnectingToChannel = true;
            // A nonzero result means the engine refused the join at once. All flags are cleared,
            // so no stored switch survives and no success callback follows.
            int result = rtcEngine.joinChannel(token, channel, "", 0);
            if (result != 0) { // failed join
                isConnectingToChannel = false;
                isOnChannel = false;
                isNeedToConnect = false;
                return;
            }
            isNeedToConnect = false;
        }
    }

    public void addEventHandler(AGEventHandler handler) {
        this.mEventHandlerList.put(handler, 0);
    }

    public void removeEventHandler(AGEventHandler handler) {
        this.mEventHandlerList.remove(handler);
    }
    
    private void resetTranslator() {
        translatorCount = 0;
        for (AGEventHandler handler : mEventHandlerList.keySet()) {
            handler.onChangeTranslatorCount(false);
        }
    }

    private void addTranslator() {
        translatorCount++;
        for (AGEventHandler handler : mEventHandlerList.keySet()) {
            handler.onChangeTranslatorCount(true);
        }
    }

    /**
     * When the count goes from 2 to 1, listeners get true; when it goes from 1 to 0, they get
     * false.
     */
    private void decTranslator() {
        translatorCount--;
        for (AGEventHandler handler : mEventHandlerList.keySet()) {
            handler.onChangeTranslatorCount(translatorCount > 0);
        }
    }

    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onStreamInjectedStatus(String url, int uid, int status) {
            super.onStreamInjectedStatus(url, uid, status);
        }

        @Override
        public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
            // Masking with 0xFFFFFFFFL prints the uid as unsigned, so -1 appears as 4294967295.
            Log.d(LOG_TAG, "onJoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed);
            isConnectingToChannel = false;
            isOnChannel = true;
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
            // another channel was asked for while this join was pending
            if (isNeedToConnect) {
                leaveChannel();
            }
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            Log.d(LOG_TAG, "onRejoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed);
        }

        @Override
        public void onRemoteAudioTransportStats(int uid, int delay, int lost, int rxKBitRate) {
            super.onRemoteAudioTransportStats(uid, delay, lost, rxKBitRate);
            Log.d("AgoraTest", "onRemoteAudioTransportStats: delay=" + delay + " lost=" + lost + " rxKBitRate=" + rxKBitRate);
        }

        // Leaving resets the count, so listeners get false. isNeedToConnect is cleared before the
        // rejoin, and with both state flags now false, joinChannel starts a new join instead of
        // leaving again.
        @Override
        public void onLeaveChannel(RtcStats stats) {
            isOnChannel = false;
            resetTranslator();
            if (isNeedToConnect) {
                isNeedToConnect = false;
                joinChannel(token, channel);
            }
        }

        @Override
        public void onRtcStats(RtcStats stats) {
        }

        @Override
        public void onLastmileQuality(int quality) {
            Log.d(LOG_TAG, "onLastMileQuality " + quality);
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            // A null speakers array is dropped. Otherwise the array is wrapped in an Object[], so
            // listeners receive it as one argument.
            if (speakers == null) {
                return;
            }
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(
                        8,
                        new Object[]{speakers});
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            addTranslator();
        }

        @Override
        public void onUserOffline(final int uid, int reason) {
            Log.d(LOG_TAG, "onUserOffline " + (uid & 0xFFFFFFFFL) + " " + reason);
            decTranslator();
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onUserOffline(uid, reason);
            }
        }

        @Override
        public void onError(int err) {
            Log.d(LOG_TAG, "onError " + err);

            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                // Listeners receive the error code together with the engine's text description of
                // it.
                handler.onExtraCallback(
                        9,
                        err, RtcEngine.getErrorDescription(err));
            }
        }

        @Override
        public void onAudioQuality(int uid, int quality, short delay, short lost) {
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(
                        10,
                        uid, quality, delay, lost);
            }
        }

        @Override
        public void onConnectionLost() {
            Log.d(LOG_TAG, "onConnectionLost");
            // A lost connection clears isOnChannel but keeps the count, while an interruption
            // resets the count but keeps isOnChannel. Both send listeners the same code and
            // argument.
            isOnChannel = false;
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(
                        13,
                        3);
            }
        }

        @Override
        public void onConnectionInterrupted() {
            resetTranslator();
            Log.d(LOG_TAG, "onConnectionInterrupted");

            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(
                        13,
                        3);
            }
        }

        @Override
        public void onWarning(int warn) {
            Log.d(LOG_TAG, "onWarning " + warn);
        }

        @Override
        public void onAudioRouteChanged(int routing) {
            Log.d(LOG_TAG, "onAudioRouteChanged " + routing);
            for (AGEventHandler handler : mEventHandlerList.keySet()) {
                handler.onExtraCallback(
                        18,
                        routing);
            }
        }
    };
}
