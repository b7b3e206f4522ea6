/*
 * Screen that plays a list of sounds through a bound AudioPlayerService and offers per-sound
 * actions. launch packs the list, the starting sound and the audio type into the intent. onStart
 * binds the service, and onServiceConnected reads the intent, fills the adapter and hands the
 * sorted list to the service. From then on the service drives the screen through the
 * PlayerCallback methods (onPlay, onProgress, onPlaybackPaused, onPlaybackCompleted,
 * onPlaybackError). A tap on a row opens an action sheet whose choices are handled by
 * MenuListener, which calls back into setPendingRingtone, setAsRingtone and showDetailDialog here.
 */
package com.ralroza.voicechanger.activity;

import app.ui.adapter.SongAdapter;
import app.lib.util.MediaUtils;
import app.audio.SnackbarHelper;
import app.core.sheet.ActionSheet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralroza.voicechanger.R;
import com.ralroza.voicechanger.model.SoundDetail;
import com.ralroza.voicechanger.service.AudioPlayerService;
import com.ralroza.voicechanger.widget.CircleProgress;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AudioPlayer extends BaseActivity implements ServiceConnection,
        AudioPlayerService.PlayerCallback, SongAdapter.SongClickListener, SongAdapter.SongLongClickListener {
    /**
     * Host view for every snackbar this screen shows, including the error and ringtone-success
     * messages.
     */
    public CoordinatorLayout coordinatorLayout;
    public RecyclerView recyclerView;
    public FrameLayout playPauseContainer;
    public ImageView playPauseButton;
    public TextView titleText;
    public ImageButton nextButton, prevButton;
    public CircleProgress circleProgress;
    /**
     * Created in onServiceConnected, so it is null until the service is bound.
     */
    public SongAdapter playlistAdapter;
    /**
     * Non-null once binding has started; onStart uses this to bind only once per activity
     * instance, and onDestroy uses it to decide whether to stop the service.
     */
    public Intent serviceIntent;
    /**
     * Set from the binder in onServiceConnected; every control handler checks it for null because
     * clicks can arrive before the connection exists.
     */
    public AudioPlayerService playerService;
    /**
     * Holds the sound chosen for "set as ringtone" while the system write-settings screen is open,
     * so setAsRingtone can finish the job after onActivityResult.
     */
    public SoundDetail pendingRingtone;
    /**
     * Read from the "audio_type" extra at the end of onCreate; it selects cover images, is passed
     * to the adapter, and setAsRingtone treats type 1 differently.
     */
    public int audioType;

    /**
     * The three extra keys must match the ones read in onCreate ("audio_type") and
     * onServiceConnected ("song_list", "playing_item").
     */
    public static void launch(Context context, ArrayList<SoundDetail> playlist, SoundDetail playing, int audioType) {
        context.startActivity(new Intent(context, AudioPlayer.class)
                .putParcelableArrayListExtra("song_list", playlist)
                .putExtra("playing_item", playing)
                .putExtra("audio_type", audioType));
    }

    /**
     * Opens the action sheet for one sound: the cover resource serves as both placeholder and
     * error image for the album art load, and each menu choice goes to a MenuListener bound to
     * this sound.
     */
    @Override
    public void onItemClick(View v, SoundDetail song) {
        int cover = MediaUtils.getCoverResource(song, audioType);
        ActionSheet.Builder builder = new ActionSheet.Builder(this);
        builder.avatar(Glide.with(this).load(song.getAlbumArtUri())
                .apply(new RequestOptions().placeholder(cover).error(cover)));
        builder.title(song.getTitle());
        builder.subtitle(song.getArtist());
        builder.items(R.menu.audio_edited_actions);
        builder.itemsCallback(new MenuListener(this, song));
        builder.show();
    }

    /**
     * Long-press plays the sound at once instead of opening the sheet; returning true consumes the
     * event so no normal click follows.
     */
    @Override
    public boolean onItemLongClick(View v, SoundDetail song) {
        onPlayClick(v, song);
        return true;
    }

    /**
     * Selecting and then preparing makes the service load the chosen sound; the service later
     * reports back through onPlay.
     */
    @Override
    public void onPlayClick(View v, SoundDetail song) {
        if (playerService != null) {
            playerService.selectSound(song);
            playerService.prepareCurrent();
        }
    }

    @Override
    public void onPlaybackError() {
        SnackbarHelper.makeSnackbar(coordinatorLayout, R.string.msg_player_error).show();
    }

    @Override
    public void onProgress() {
        // Progress uses the same units as the maximum set from getDuration in onPlay, so the ring
        // fills in proportion to playback.
        if (playerService != null)
            circleProgress.setProgress(playerService.getCurrentPosition());
    }

    @Override
    public void onPlaybackPaused() {
        playlistAdapter.setPlaying(false);
        playPauseButton.setSelected(false);
    }

    /**
     * Syncs the list and controls with the sound the service started. A selected position of -1
     * (sound not in the adapter) scrolls to the top instead.
     */
    @Override
    public void onPlay(SoundDetail song) {
        if (playerService == null) return;
        if (playlistAdapter != null) {
            playlistAdapter.selectSong(song);
            playlistAdapter.setPlaying(true);
        }
        circleProgress.setMax(playerService.getDuration());
        recyclerView.smoothScrollToPosition(playlistAdapter.getSelectedPosition() == -1 ? 0 : playlistAdapter.getSelectedPosition());
        playPauseButton.setSelected(true);
        titleText.setText(song.getTitle() + " - " + song.getArtist());
    }

    /**
     * Progress is pinned to the maximum so the ring shows as full once playback ends.
     */
    @Override
    public void onPlaybackCompleted() {
        playlistAdapter.setPlaying(false);
        circleProgress.setProgress(circleProgress.getMax());
        playPauseButton.setSelected(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        coordinatorLayout = findViewById(R.id.coordinator_layout);
        recyclerView = findViewById(R.id.recycler_view);

        playPauseContainer = findViewById(R.id.fl_play_pause);
        playPauseButton = findViewById(R.id.btn_play_pause);
        titleText = findViewById(R.id.tv_playing_song_title);
        nextButton = findViewById(R.id.btn_next);
        prevButton = findViewById(R.id.btn_prev);
        circleProgress = findViewById(R.id.circle_progress);

        // One button toggles: it pauses while playing and resumes otherwise; the paused and
        // playing states come back through the callbacks.
        playPauseContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null)
                    if (playerService.isPlaying())
                        playerService.pause();
                    else
                        playerService.play();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) playerService.next();
            }
        });

        // Long-press seeks 5000 ahead of the current position, for example from 12000 to 17000.
        nextButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (playerService != null) playerService.seekTo(playerService.getCurrentPosition() + 5000);
                return true;
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) playerService.previous();
            }
        });

        // Long-press seeks 5000 back with no clamping here, so at position 3000 the value passed
        // to seekTo is -2000.
        prevButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (playerService != null) playerService.seekTo(playerService.getCurrentPosition() - 5000);
                return true;
            }
        });
        audioType = getIntent().getIntExtra("audio_type", 0);
    }

    /**
     * Controls stay disabled until onServiceConnected enables them. The serviceIntent check keeps
     * a restart after onStop from binding a second time.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (serviceIntent == null) {
            setControlsEnabled(false);
            serviceIntent = new Intent(this, AudioPlayerService.class);
            bindService(serviceIntent, this, BIND_AUTO_CREATE);
        }
    }

    /**
     * Also called from onServiceDisconnected, so the controls go inert when the service connection
     * drops.
     */
    public final void setControlsEnabled(boolean enabled) {
        playPauseContainer.setEnabled(enabled);
        nextButton.setEnabled(enabled);
        prevButton.setEnabled(enabled);
        circleProgress.setEnabled(enabled);
    }

    /**
     * Unbinds and also stops the service, so playback ends with this screen; the reference is
     * cleared afterwards.
     */
    @Override
    public void onDestroy() {
        unbindService(this);
        if (serviceIntent != null) {
            stopService(serviceIntent);
            playerService = null;
        }
        super.onDestroy();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        setControlsEnabled(false);
    }

    /**
     * The service callback is registered before the playlist is set and a sound is prepared. The
     * adapter is also created before the callback, so the first onPlay finds both in place. The
     * playlist is sorted with SoundDetail.compareTo, so the service and the adapter share the same
     * order.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        playerService = ((AudioPlayerService.PlayerBinder) service).getService();
        ArrayList<SoundDetail> playlist = getIntent().getParcelableArrayListExtra("song_list");
        Collections.sort(playlist, new Comparator<SoundDetail>() {
            @Override
            public int compare(SoundDetail o1, SoundDetail o2) {
                return o1.compareTo(o2);
            }
        });
        SoundDetail playingItem = getIntent().getParcelableExtra("playing_item");
        playlistAdapter = new SongAdapter(this, playlist, audioType);
        playlistAdapter.setClickListener(this);
        playlistAdapter.setLongClickListener(this);
        recyclerView.setAdapter(playlistAdapter);
        recyclerView.setHasFixedSize(true);
        playerService.setCallback(this);
        playerService.setPlaylist(playlist);
        playerService.selectSound(playingItem);
        playerService.prepareCurrent();
        setControlsEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the system screen that grants write-settings access
        if (requestCode == 14 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                setAsRingtone();
            }
        }
    }

    /**
     * Called by MenuListener before it asks for write-settings access, so the sound survives the
     * round trip to the system screen.
     */
    public void setPendingRingtone(SoundDetail song) {
        this.pendingRingtone = song;
    }

    /**
     * For audio types other than 1, a sound not yet known as a ringtone is first registered
     * through MediaUtils, and an ADD_RINGTONE intent carrying it is posted on the EventBus. Every
     * call with a pending sound then makes its media URI the default ringtone and shows a success
     * snackbar. Clearing pendingRingtone makes a second call do nothing.
     */
    public final void setAsRingtone() {
        if (pendingRingtone != null) {
            if (audioType != 1 && !MediaUtils.isRingtone(this, pendingRingtone)) {
                MediaUtils.setAsRingtone(this, pendingRingtone);
                EventBus.getDefault().post(new Intent("com.ralroza.intent.action.ADD_RINGTONE")
                        .putExtra("song_detail", pendingRingtone));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
                    Uri.parse(pendingRingtone.getMediaUri()));
            SnackbarHelper.makeSnackbar(coordinatorLayout, R.string.msg_success_default_ringtone).show();
            pendingRingtone = null;
        }
    }

    /**
     * Size and last-modified time come from the file at the sound's path; for a missing file
     * java.io.File returns 0 for both, so the dialog shows a zero size and the epoch time.
     */
    public final void showDetailDialog(SoundDetail song) {
        String path = song.getPath();
        File file = new File(path);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.detail)
                .setMessage(getString(R.string.detail_title) + ": " + song.getTitle() + "\n" +
                        getString(R.string.detail_artist) + ": " + song.getArtist() + "\n" +
                        getString(R.string.detail_duration) + ": " + MediaUtils.formatDuration(song.getDuration()) + "\n" +
                        getString(R.string.detail_size) + ": " + Formatter.formatFileSize(this, file.length()) + "\n" +
                        getString(R.string.detail_path) + ": " + path + "\n" +
                        getString(R.string.detail_last_modified) + ": " + SimpleDateFormat.getInstance().format(file.lastModified()))
                .setPositiveButton(R.string.ok, null).show();
    }
}
