/*
 * Keeps one ToneGenerator on the notification stream at maximum volume and plays a 150 ms beep on
 * it. If the constructor throws, the field stays null, so beeps and release both do nothing.
 * release also nulls the field, so later calls are no-ops too.
 */
package com.syledex.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * Plays the short success beep on the notification stream.
 */
public class BKDToneGenerator {
    private static final String TAG = "BKDToneGenerator";
    private static final int BEEP_MS = 150;

    private ToneGenerator toneGenerator;

    public BKDToneGenerator(Context context) {
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        } catch (RuntimeException e) {
            // No audio output available; beeps are skipped.
            Log.e(TAG, "Tone generator unavailable: " + e.getMessage());
        }
    }

    public void playBeepSound() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
        }
    }

    public void release() {
        if (toneGenerator != null) {
            toneGenerator.release();
            // Clearing the field stops a second release, or a later beep, from touching a released
            // generator.
            toneGenerator = null;
        }
    }
}
