// Stand-in for the OpenTok Android SDK: a remote publisher's stream, as reported to a session's
// listener by whoever plays the service's part.
package com.opentok.android;

public class Stream {
    private final String streamId;

    public Stream(String streamId) {
        this.streamId = streamId;
    }

    public String getStreamId() {
        return streamId;
    }
}
