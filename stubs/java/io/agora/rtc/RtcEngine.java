// Stand-in for the Agora RTC SDK: an engine without media. Joining and leaving are reported to the
// event handler on the main Looper, as the service would; remote users are reported by whoever plays
// the service's part, through currentEventHandler().
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Random;

public class RtcEngine {
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    private static volatile RtcEngine current;

    private final IRtcEngineEventHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String channel;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("invalid App ID");
        }
        current = new RtcEngine(handler);
        return current;
    }

    /** The event handler of the engine created last, or null if none was created. */
    public static IRtcEngineEventHandler currentEventHandler() {
        RtcEngine engine = current;
        return engine == null ? null : engine.handler;
    }

    /** The channel the engine created last has joined or is joining, or null. */
    public static String currentChannel() {
        RtcEngine engine = current;
        return engine == null ? null : engine.channel;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setClientRole(int role) {
        return 0;
    }

    /** Returns 0 and reports onJoinChannelSuccess; uid 0 lets the service pick one. */
    public int joinChannel(String token, final String channelName, String optionalInfo, int uid) {
        if (channel != null) {
            return ERR_JOIN_CHANNEL_REJECTED;
        }
        channel = channelName;
        final int assignedUid = uid != 0 ? uid : new Random().nextInt(Integer.MAX_VALUE) + 1;
        final long start = SystemClock.elapsedRealtime();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onJoinChannelSuccess(channelName, assignedUid, (int) (SystemClock.elapsedRealtime() - start));
            }
        });
        return 0;
    }

    /** Reports onLeaveChannel if a channel was joined. */
    public int leaveChannel() {
        if (channel != null) {
            channel = null;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
                }
            });
        }
        return 0;
    }

    public static String getErrorDescription(int error) {
        return "Agora error " + error;
    }
}
