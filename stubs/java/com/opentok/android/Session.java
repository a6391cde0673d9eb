// Stand-in for the OpenTok Android SDK: a session without media. connect and disconnect are
// reported to the listener on the main Looper, as the service would; streams of remote publishers
// are reported by whoever plays the service's part, through current() and getSessionListener().
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public static class Builder {
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            Session session = new Session(sessionId);
            current = session;
            return session;
        }
    }

    private static volatile Session current;

    private final String sessionId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SessionListener listener;
    private boolean connected;

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    /** The session built last, or null if none was built. */
    public static Session current() {
        return current;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public SessionListener getSessionListener() {
        return listener;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** Reports onConnected. */
    public void connect(String token) {
        if (connected) {
            return;
        }
        connected = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnected(Session.this);
                }
            }
        });
    }

    /** Reports onDisconnected if the session was connected. */
    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDisconnected(Session.this);
                }
            }
        });
    }

    public void subscribe(Subscriber subscriber) {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
