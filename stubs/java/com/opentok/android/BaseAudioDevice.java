// Stand-in for the OpenTok Android SDK: base class of audio devices. It only keeps the output
// mode; a subclass routes the sound by overriding setOutputMode.
package com.opentok.android;

public abstract class BaseAudioDevice {

    public enum OutputMode {
        SpeakerPhone,
        Handset
    }

    private OutputMode outputMode = OutputMode.SpeakerPhone;

    public boolean setOutputMode(OutputMode mode) {
        outputMode = mode;
        return true;
    }

    public OutputMode getOutputMode() {
        return outputMode;
    }
}
