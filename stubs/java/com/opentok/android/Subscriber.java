// Stand-in for the OpenTok Android SDK: a subscription to one stream (no media is played).
package com.opentok.android;

import android.content.Context;

public class Subscriber {

    private Subscriber() {
    }

    public static class Builder {
        public Builder(Context context, Stream stream) {
        }

        public Subscriber build() {
            return new Subscriber();
        }
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
    }

    public void destroy() {
    }
}
