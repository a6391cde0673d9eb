// Stand-in for the OpenTok Android SDK: holds the audio device sessions use.
package com.opentok.android;

public class AudioDeviceManager {
    private static BaseAudioDevice audioDevice;

    public static synchronized void setAudioDevice(BaseAudioDevice device) {
        audioDevice = device;
    }

    public static synchronized BaseAudioDevice getAudioDevice() {
        return audioDevice;
    }
}
