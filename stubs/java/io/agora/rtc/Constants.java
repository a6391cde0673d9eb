// Stand-in for the Agora RTC SDK: the constant AgoraEventHandler passes to setChannelProfile.
package io.agora.rtc;

public class Constants {
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
}
