/*
 * Drives AgoraEventHandler and checks the results through RtcEngine's static currentChannel and
 * currentEventHandler. The listener registered in the instance initializer records each joined
 * channel and each interpreter-presence report, in order. Engine callbacks such as onUserJoined
 * are called directly on the handler the engine was given, and online() reads the last report.
 * Joins and leaves complete through the main looper, so each is followed by idle() before
 * checking.
 */
package com.zallatra.zallatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zallatra.zallatra.agora.AGEventHandler;
import com.zallatra.zallatra.agora.AgoraEventHandler;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The Agora side of the conference screen: joining, switching channels and counting interpreters. */
public class AgoraEventHandlerTest extends AppTestBase {
    /**
     * JUnit makes a new instance per test, so each test starts with a new handler and empty lists.
     */
    private final AgoraEventHandler agora = new AgoraEventHandler(RuntimeEnvironment.getApplication());
    private final List<String> joined = new ArrayList<>();
    private final List<Boolean> interpreters = new ArrayList<>();

    {
        agora.addEventHandler(new AGEventHandler() {
            public void onExtraCallback(int type, Object... data) { }
            public void onJoinChannelSuccess(String channel, int uid, int elapsed) { joined.add(channel); }
            public void onUserOffline(int uid, int reason) { }
            public void onChangeTranslatorCount(boolean isTranslators) { interpreters.add(isTranslators); }
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest presence report. It throws IndexOutOfBoundsException if none has come
     * yet, so call it only after a join or offline event.
     */
    private boolean online() {
        return interpreters.get(interpreters.size() - 1);
    }

    @Test
    public void joinsLeavesAndRejoinsTheLastAskedChannel() {
        // without an App ID there is no engine: joining does nothing and throws nothing
        agora.createAndConnect("", "t", "none");
        agora.joinChannel("t", "none");
        idle();
        assertEquals(List.of(), joined);

        // a second channel asked for while the first join is pending is joined once that one succeeds
        agora.createAndConnect("app", "t", "a");
        agora.joinChannel("t", "b");
        idle();
        assertEquals(List.of("a", "b"), joined);
        assertEquals("b", RtcEngine.currentChannel());

        agora.joinChannel("t", "c");
        idle();
        assertEquals(List.of("a", "b", "c"), joined);
        assertEquals("c", RtcEngine.currentChannel());

        agora.leaveChannel();
        idle();
        assertNull(RtcEngine.currentChannel());
    }

    @Test
    public void interpretersAreOnlineWhileAnyRemainsInTheChannel() {
        agora.createAndConnect("app", "t", "a");
        idle();
        IRtcEngineEventHandler engine = RtcEngine.currentEventHandler();
        engine.onUserJoined(1, 0);
        engine.onUserJoined(2, 0);
        // Two users joined and one left, so one remains and the report stays true; the second
        // leave brings the count to 0 and the report to false.
        engine.onUserOffline(1, 0);
        assertTrue(online());
        engine.onUserOffline(2, 0);
        assertEquals(false, online());

        // an interrupted connection or a left channel forgets everyone counted so far
        engine.onUserJoined(3, 0);
        engine.onConnectionInterrupted();
        assertEquals(false, online());
        // User 3 was forgotten by the interruption, so after 4 joins and leaves the count is 0 and
        // the report false, not true.
        engine.onUserJoined(4, 0);
        assertTrue(online());
        engine.onUserOffline(4, 0);
        assertEquals(false, online());
        engine.onUserJoined(5, 0);
        agora.leaveChannel();
        idle();
        assertEquals(false, online());
        agora.joinChannel("t", "a");
        idle();
        // User 5 was dropped by leaveChannel; if it were still counted, 6 leaving would leave 1
        // and report true.
        engine.onUserJoined(6, 0);
        engine.onUserOffline(6, 0);
        assertEquals(false, online());
    }
}
