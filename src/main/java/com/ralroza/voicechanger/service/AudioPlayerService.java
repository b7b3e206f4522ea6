/*
 * Plays a list of SoundDetail items through one MediaPlayer for clients that bind and reach the
 * service through PlayerBinder. A client sets a callback and a playlist, picks an item with
 * selectSound or setCurrentIndex, then calls prepareCurrent; the asynchronous prepare ends in
 * onPrepared, which requests focus, starts playback, reports onPlay and starts a once-per-second
 * progress loop on the handler. Completion moves to the next track until the last one. Focus loss
 * pauses playback, and pausedByFocusLoss lets a later focus gain resume it.
 */
package com.ralroza.voicechanger.service;

import app.audio.AudioFocusHelper;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.ralroza.voicechanger.model.SoundDetail;

import java.util.ArrayList;
import java.util.List;

public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {
    public MediaPlayer mediaPlayer;
    public ArrayList<SoundDetail> playlist = new ArrayList<>();
    public int currentIndex;
    public final IBinder binder = new PlayerBinder();
    public AudioFocusHelper focusHelper;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the service, so
     * progress ticks run on that thread.
     */
    public Handler handler = new Handler();
    public boolean pausedByFocusLoss;
    public PlayerCallback callback;
    /**
     * Reposts itself every 1000 ms until removeCallbacks stops it; each tick calls onProgress.
     */
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.onProgress();
            }
            handler.postDelayed(this, 1000);
        }
    };

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public SoundDetail getCurrentSound() {
        return playlist.get(currentIndex);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void next() {
        // Wraps to the first track after the last: with three items, index 2 becomes 0.
        if (++currentIndex >= playlist.size()) {
            currentIndex = 0;
        }
        prepareCurrent();
    }

    public void pause() {
        mediaPlayer.pause();
        if (callback != null) {
            handler.removeCallbacks(progressRunnable);
            callback.onPlaybackPaused();
        }
    }

    public void prepareCurrent() {
        // Reset returns the player to idle from any state, so a new data source can be set.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(getCurrentSound().getPath());
            // Playback starts in onPrepared. A failing setDataSource leaves the player idle and
            // is reported to the callback as an error.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onPlaybackError();
            }
        }
    }

    public void previous() {
        // Wraps backwards: index 0 becomes size minus one, e.g. 2 for three items.
        if (--currentIndex < 0) {
            currentIndex = playlist.size() - 1;
        }
        prepareCurrent();
    }

    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    public void setPlaylist(List<SoundDetail> allSongs) {
        // Stops audible playback before the list is replaced and reports it as completed. The
        // items are copied into the service's own list, and currentIndex keeps its old value, so
        // callers set it afterwards.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            if (callback != null) {
                handler.removeCallbacks(progressRunnable);
                callback.onPlaybackCompleted();
            }
        }

        this.playlist.clear();
        this.playlist.addAll(allSongs);
    }

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void selectSound(SoundDetail sound) {
        // Matches by equals, so any item with the same five fields counts as the same sound.
        setCurrentIndex(playlist.indexOf(sound));
    }

    @Override
    public void onAudioFocusChange(int focusState) {
        // Focus gain constants are positive and loss constants negative; only a pause caused by
        // focus loss is resumed on gain, so a pause the user chose stays in place.
        if (focusState > 0) {
            if (pausedByFocusLoss) {
                pausedByFocusLoss = false;
                if (!mediaPlayer.isPlaying()) {
                    play();
                }
            }
        } else {
            if (mediaPlayer.isPlaying()) {
                pausedByFocusLoss = true;
                pause();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops after the last track instead of wrapping, while any other track advances; with
        // three items, index 1 moves to 2 and index 2 ends playback.
        if (currentIndex == playlist.size() - 1) {
            if (callback != null) {
                handler.removeCallbacks(progressRunnable);
                callback.onPlaybackCompleted();
            }
        } else {
            mp.reset();
            next();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public void onDestroy() {
        focusHelper.abandonFocus();
        if (callback != null) {
            handler.removeCallbacks(progressRunnable);
            callback.onPlaybackCompleted();
        }
        stopForeground(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        if (callback != null) {
            callback.onPlaybackError();
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        focusHelper.requestFocus();
        mp.start();
        if (callback != null) {
            callback.onPlay(getCurrentSound());
            // Removing before posting keeps exactly one progress loop running even when playback
            // starts again.
            handler.removeCallbacks(progressRunnable);
            handler.post(progressRunnable);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the player when clients unbind; returning false means onRebind is not called
        // for later binds.
        mediaPlayer.stop();
        mediaPlayer.release();
        return false;
    }

    public void play() {
        focusHelper.requestFocus();
        mediaPlayer.start();
        if (callback != null) {
            callback.onPlay(getCurrentSound());
            handler.removeCallbacks(progressRunnable);
            handler.post(progressRunnable);
        }
    }

    public class PlayerBinder extends Binder {
        public AudioPlayerService getService() {
            // Gives bound clients direct access to this service's public methods
            return AudioPlayerService.this;
        }
    }

    public interface PlayerCallback {
        void onPlaybackError();

        void onPlaybackCompleted();

        void onPlay(SoundDetail sound);

        void onPlaybackPaused();

        void onProgress();
    }
}
