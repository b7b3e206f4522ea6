/*
 * Wraps the AudioManager focus calls for one listener that the caller supplies. Call requestFocus
 * before playing and abandonFocus when done; both calls use the same listener.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons the music stream's audio focus for one listener.
 */
public class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public boolean requestFocus() {
        // Asks for permanent focus on the music stream; any result other than GRANTED, such as
        // FAILED, returns false.
        return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        audioManager.abandonAudioFocus(listener);
    }
}
