/*
 * Drives AudioPlayerService under Robolectric with three 300 ms sounds A, B and C as its playlist,
 * and checks the play order, where playback stops, and how audio focus changes pause and resume
 * it. The test class is itself the service's callback: each callback appends a short string to
 * events, so a test ends by comparing the whole sequence of calls. Time moves only when idle
 * advances the main looper, so each test picks when posted work and track completions run.
 */
package com.ralroza.voicechanger.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;

import com.ralroza.voicechanger.activity.VoiceChangerTest;
import com.ralroza.voicechanger.model.SoundDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest implements AudioPlayerService.PlayerCallback {
    private final List<String> events = new ArrayList<>();
    private AudioPlayerService service;
    private SoundDetail a, b, c;

    /** An 8 kHz WAV of ms milliseconds in external storage, known to ShadowMediaPlayer. */
    public static SoundDetail sound(int id, String title, int ms) throws IOException {
        // At 8 samples per millisecond, 300 ms gives 2400 samples; the same ms is registered with
        // ShadowMediaPlayer as the duration with no preparation delay, so preparing completes as
        // soon as the looper runs.
        File file = VoiceChangerTest.writeWav(new File(Environment.getExternalStorageDirectory(), title + ".wav"), ms * 8);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return new SoundDetail(id, "Artist", title, file.getPath(), ms);
    }

    public static void idle(long ms) {
        // idle(0) runs only what is already due; a longer idle also fires anything timed within
        // that span, such as a track's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() throws IOException {
        a = sound(1, "A", 300);
        b = sound(2, "B", 300);
        c = sound(3, "C", 300);
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
        service.setCallback(this);
        service.setPlaylist(Arrays.asList(a, b, c));
    }

    private void play(SoundDetail sound) {
        service.selectSound(sound);
        service.prepareCurrent();
        // Runs the posted preparation so the sound is playing, and its play event recorded, before
        // the test continues.
        idle(0);
    }

    @Test
    public void nextAndPreviousWrapAroundBothWays() {
        play(c);
        service.next();
        idle(0);
        assertEquals(a, service.getCurrentSound());
        service.previous();
        idle(0);
        assertEquals(c, service.getCurrentSound());
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("play C", "play A", "play C"), events);
    }

    @Test
    public void playsOnToTheLastSongThenStops() {
        play(b);
        // 350 ms passes B's 300 ms end, so its completion advances to C; the next 350 ms ends C,
        // the last sound, which stops instead of wrapping to A.
        idle(350);
        assertEquals(c, service.getCurrentSound());
        idle(350);
        assertFalse(service.isPlaying());
        assertEquals(c, service.getCurrentSound());
        assertEquals(Arrays.asList("play B", "play C", "stop"), events);
    }

    @Test
    public void focusLossPausesAndGainResumesOnlyThatPause() {
        play(a);
        AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the focus request the service made when it started A.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.pause();
        // Gain after an explicit pause() call must not restart playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
        assertEquals(Arrays.asList("play A", "pause", "play A", "pause"), events);
    }

    @Override
    public void onPlaybackError() {
        events.add("error");
    }

    @Override
    public void onPlaybackCompleted() {
        events.add("stop");
    }

    @Override
    public void onPlay(SoundDetail sound) {
        events.add("play " + sound.getTitle());
    }

    @Override
    public void onPlaybackPaused() {
        events.add("pause");
    }

    /**
     * Progress ticks are left out of events so the expected lists hold only play state changes.
     */
    @Override
    public void onProgress() {
    }
}
