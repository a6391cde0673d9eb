// The app's OpenTok audio device: routes call audio to the handset or the loudspeaker through
// AudioManager when the output mode is set.
package com.zallatra.zallatra.audio;

import android.content.Context;
import android.media.AudioManager;

import com.opentok.android.BaseAudioDevice;

public class CustomAudioDevice extends BaseAudioDevice {
    private final Context context;

    public CustomAudioDevice(Context context) {
        // The application context, so the device held by AudioDeviceManager does not keep the
        // activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean setOutputMode(OutputMode mode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(mode == OutputMode.SpeakerPhone);
        return super.setOutputMode(mode);
    }
}
