/*
 * Plays one audio file through selectable voice effects and saves the processed result.
 * startLoading either opens a file picker or loads the path from the intent. loadSong then creates
 * the player and the main-thread handler, and until then the effect list and playback buttons
 * return early on a null player. Every start and stop of playback and every save runs through
 * showLoading, which shows a non-cancelable dialog and runs the task's execute on one worker
 * thread. Back on the main thread it joins the worker and calls the task's onDismiss to update the
 * play button and effect list. Saving ends by registering the file through MediaUtils with a
 * SaveCallback.
 */
package com.ralroza.voicechanger.activity;

import app.ui.adapter.EffectAdapter;
import app.audio.AudioFocusHelper;
import app.lib.util.MediaUtils;
import app.core.permission.PermissionHelper;
import app.core.permission.PermissionListener;
import app.voice.VoiceEffectPlayer;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.voicechanger.R;
import com.ralroza.voicechanger.model.SoundDetail;
import com.ralroza.voicechanger.receiver.ScreenOnOffReceiver;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

public class VoiceChanger extends BaseActivity implements
        EffectAdapter.EffectClickListener,
        EffectAdapter.EffectLongClickListener,
        PermissionListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Main-thread handler, created in loadSong. It drives progressUpdater, the loading dialog's
     * show and dismiss posts, and SaveCallback's delayed ad.
     */
    public Handler handler;
    /**
     * Background thread of the current LoadingTask. Only one is kept, because waitForWorker joins
     * and clears it before a new one is started.
     */
    public Thread workerThread;
    /**
     * Non-null while a LoadingTask is in progress. showLoading ignores new tasks until the dismiss
     * listener sets it back to null.
     */
    public AlertDialog loadingDialog;
    public CoordinatorLayout coordinatorLayout;
    public EffectAdapter adapter;
    public VoiceEffectPlayer player;
    /**
     * Path of the loaded file; stays null until loadSong runs, and the picker's dismiss listener
     * uses that to detect a cancelled pick.
     */
    public String audioPath;
    public PermissionHelper permissionHelper;
    public AudioFocusHelper focusHelper;
    public TextView songTitle;
    public ImageView playPauseButton;
    /**
     * Registered while the loading dialog is shown and unregistered when it is dismissed.
     */
    public ScreenOnOffReceiver screenReceiver = new ScreenOnOffReceiver();

    /**
     * Polls once a second while the player is playing. When playback ends by itself, it stops
     * polling and resets the play button and the list's playing state.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player.isPlaying()) {
                handler.postDelayed(this, 1000);
            } else {
                handler.removeCallbacks(this);
                playPauseButton.setSelected(false);
                adapter.setPlaying(false);
            }
        }
    };

    /**
     * An audio path of "pick_file" opens the file picker instead of loading a file; see
     * startLoading.
     */
    public static void start(Activity activity, String audioPath) {
        activity.startActivity(new Intent(activity, VoiceChanger.class).putExtra("audio_path", audioPath));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_changer);
        coordinatorLayout = findViewById(R.id.coordinator_layout);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        songTitle = findViewById(R.id.tv_song_title);
        playPauseButton = findViewById(R.id.btn_play_pause);

        // With no effect selected, this starts the first effect through playNextEffect. Otherwise
        // it toggles playback of the selected effect and afterwards mirrors the player's real
        // state in the UI.
        findViewById(R.id.fl_play_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) {
                    return;
                }
                if (adapter.getSelectedPosition() == -1) {
                    playNextEffect();
                } else {
                    showLoading(R.string.msg_loading, new LoadingTask() {
                        @Override
                        public void execute() {
                            if (player.isPlaying()) {
                                stopPlayback();
                            } else {
                                startPlayback(adapter.getSelectedEffectId());
                            }
                        }

                        @Override
                        public void onDismiss() {
                            playPauseButton.setSelected(player.isPlaying());
                            adapter.setPlaying(player.isPlaying());
                        }
                    });
                }
            }
        });

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNextEffect();
            }
        });

        findViewById(R.id.btn_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player == null) {
                    return;
                }
                // Steps back with wrap-around: with 5 effects, no selection (-1) goes to 0, 0 goes
                // to 4 and 3 goes to 2.
                int position = adapter.getSelectedPosition();
                if (position == -1) {
                    position = 0;
                } else if (position == 0) {
                    position = adapter.getItemCount() - 1;
                } else if (position > 0 && position <= adapter.getItemCount() - 1) {
                    position--;
                }
                // Passing a null view restarts playback with the chosen effect.
                onPlayClick(null, position, adapter.toEffectId(position));
            }
        });

        focusHelper = new AudioFocusHelper(this, this);
        adapter = new EffectAdapter(this);
        adapter.setClickListener(this);
        adapter.setLongClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        permissionHelper = new PermissionHelper(this);
        // Storage read and write are requested as required permissions; the results come back
        // through onActivityResult and onRequestPermissionsResult, which forward them to the
        // helper.
        permissionHelper.setRequired(true);
        permissionHelper.checkPermissions(this,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public final void playNextEffect() {
        if (player == null) {
            return;
        }
        int position = adapter.getSelectedPosition();
        // Advances with wrap-around: with 5 effects, no selection (-1) or the last one (4) goes to
        // 0, and 2 goes to 3.
        if (position == -1 || position == adapter.getItemCount() - 1) {
            position = 0;
        } else if (position >= 0 && position < adapter.getItemCount() - 1) {
            position++;
        }
        // A null view is passed, as the previous button does, to play the new effect.
        onPlayClick(null, position, adapter.toEffectId(position));
    }

    @Override
    public void startLoading() {
        String path = getIntent().getStringExtra("audio_path");

        // The literal "pick_file" asks for the picker; an empty or missing path loads nothing.
        if ("pick_file".equals(path)) {
            pickAudioFile();
        } else if (!TextUtils.isEmpty(path)) {
            loadSong(path);
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onDestroy() {
        // Focus is dropped and the worker joined before release, so a task still inside execute
        // does not use a released player.
        focusHelper.abandonFocus();
        waitForWorker();
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    public final void pickAudioFile() {
        // Single-file selection that starts at the picker's default directory and lists only
        // MediaUtils.AUDIO_EXTENSIONS.
        DialogProperties config = new DialogProperties();
        config.selection_mode = DialogConfigs.SINGLE_MODE;
        config.selection_type = DialogConfigs.FILE_SELECT;
        config.offset = new File(DialogConfigs.DEFAULT_DIR);
        config.root = new File(DialogConfigs.DEFAULT_DIR);
        config.extensions = MediaUtils.AUDIO_EXTENSIONS;

        FilePickerDialog dialog = new FilePickerDialog(this, config);
        dialog.setTitle(R.string.pick_an_audio_file);
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] selected) {
                // In single mode only the first entry is used.
                loadSong(selected[0]);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Without a chosen file there is nothing to work on, so cancelling the picker
                // (Back or its Cancel button) closes the screen.
                if (audioPath == null) {
                    finish();
                }
            }
        });
        dialog.show();
    }

    public final void loadSong(String audioPath) {
        // Stored first; a non-null audioPath is what keeps pickAudioFile's dismiss listener from
        // finishing the screen.
        this.audioPath = audioPath;
        SoundDetail detail = MediaUtils.getSoundDetailFromPath(this, audioPath);
        // The title line reads "Title - Artist".
        songTitle.setText(detail.getTitle() + " - " + detail.getArtist());
        // The player and handler exist only from here on, which is why the controls check for a
        // null player.
        player = new VoiceEffectPlayer(this);
        handler = new Handler();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        permissionHelper.handleActivityResult(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.handlePermissionResult(requestCode);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Negative values are AudioManager's loss codes, permanent and transient. Any of them
        // stops playback through a loading task and clears the playing state, and no branch
        // resumes playback on a gain.
        if (focusChange <= 0) {
            if (player.isPlaying()) {
                showLoading(R.string.msg_loading, new LoadingTask() {
                    @Override
                    public void execute() {
                        stopPlayback();
                    }

                    @Override
                    public void onDismiss() {
                        playPauseButton.setSelected(false);
                        adapter.setPlaying(false);
                    }
                });
            }
        }
    }

    /**
     * A tap on an effect opens the save dialog rather than playing it. The chosen settings are
     * checked by resolveSavePath and then handed to saveAudio.
     */
    @Override
    public void onItemClick(View view, final int position, final int effectId) {
        if (player == null) {
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_file_save, null, false);
        final Spinner fileType = dialogLayout.findViewById(R.id.ringtone_type);
        final Spinner fileFormat = dialogLayout.findViewById(R.id.audio_format);
        final EditText fileNameEdit = dialogLayout.findViewById(R.id.file_name_input);

        // Positions 0, 1 and 2 mean music, ringtone and alarm, the same codes detectFileType
        // returns and resolveSavePath and saveAudio take.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                new String[]{
                        getString(R.string.type_music),
                        getString(R.string.type_ringtone),
                        getString(R.string.type_alarm)
                });
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fileType.setAdapter(typeAdapter);
        fileType.setSelection(detectFileType());

        ArrayAdapter<String> formatAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                new String[]{"MP3", "WAV"});
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fileFormat.setAdapter(formatAdapter);
        // WAV at position 1 is preselected; position 0 saves as MP3.
        fileFormat.setSelection(1);

        // The default name is the source's base name plus the effect name:
        // "/storage/Music/song.mp3" with an effect named "Robot" gives "song Robot".
        String fileName = audioPath.substring(audioPath.lastIndexOf("/") + 1, audioPath.lastIndexOf("."));
        fileNameEdit.setText(fileName + " " + adapter.getEffectName(position));
        fileNameEdit.setSelection(fileNameEdit.length());

        // The positive button gets a null listener here and a real one after show, so a rejected
        // name keeps the dialog open. A listener passed to the builder would dismiss it on every
        // press.
        final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.file_save_title)
                .setView(dialogLayout)
                .setPositiveButton(R.string.file_save_button_save, null)
                .setNegativeButton(R.string.file_save_button_cancel, null)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int type = fileType.getSelectedItemPosition();
                String suffix = fileFormat.getSelectedItemPosition() == 0 ? ".mp3" : ".wav";
                String name = fileNameEdit.getText().toString().trim();
                String path = resolveSavePath(name, type, suffix);
                // resolveSavePath shows its own toast before returning null, so the dialog simply
                // stays open for another try.
                if (!TextUtils.isEmpty(path)) {
                    saveAudio(path, effectId, type);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Preselects the save type from where the source lives: 2 under the public Alarms directory, 1
     * under Ringtones, otherwise 0 for music.
     */
    public final int detectFileType() {
        if (audioPath.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).getPath())) {
            return 2;
        } else if (audioPath.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath())) {
            return 1;
        }
        return 0;
    }

    @Nullable
    public final String resolveSavePath(String name, int type, String suffix) {
        // Because the caller trims, a name made only of spaces is rejected here too.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getApplicationContext(), R.string.msg_file_name_is_not_empty, Toast.LENGTH_SHORT).show();
            return null;
        }

        // Example: "clip" with ".wav" becomes "clip.wav" and "clip.wav" is kept, while "clip.mp3"
        // with ".wav" becomes "clip.mp3.wav".
        if (!name.endsWith(suffix)) {
            name = name + suffix;
        }

        File saveDir;
        // Type 1 maps to the public Ringtones directory, 2 to Alarms, and any other value to
        // Music.
        switch (type) {
            case 1:
                saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
                break;
            case 2:
                saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
                break;
            default:
                saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                break;
        }

        // If creation fails, listFiles below returns null and the duplicate check is skipped.
        if (!saveDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            saveDir.mkdirs();
        }

        // Names are compared case-insensitively, so an existing "Clip.wav" blocks "clip.wav"; a
        // match shows a toast and returns null.
        File[] files = saveDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getName().equalsIgnoreCase(name)) {
                    Toast.makeText(getApplicationContext(), R.string.msg_file_already_exists, Toast.LENGTH_SHORT).show();
                    return null;
                }
            }
        }

        // For type 1 and "clip.wav" this is the Ringtones directory path followed by "/clip.wav".
        return saveDir + "/" + name;
    }

    /**
     * A long press plays the effect instead of opening the save dialog, and returning true
     * consumes the event.
     */
    @Override
    public boolean onItemLongClick(View view, int position, int effectId) {
        onPlayClick(view, position, effectId);
        return true;
    }

    @Override
    public void onPlayClick(View view, final int position, final int effectId) {
        if (player == null) {
            return;
        }
        // Any current playback is stopped before the new effect starts. The UI is marked playing
        // and the position selected only after the task finishes.
        showLoading(R.string.msg_loading, new LoadingTask() {
            @Override
            public void execute() {
                if (player.isPlaying()) {
                    stopPlayback();
                }
                startPlayback(effectId);
            }

            @Override
            public void onDismiss() {
                playPauseButton.setSelected(true);
                adapter.setPlaying(true);
                adapter.setSelectedPosition(position);
            }
        });
    }

    /**
     * While a task is in progress loadingDialog is non-null and the call does nothing, so
     * overlapping requests are dropped, not queued.
     */
    public final void showLoading(@StringRes final int messageRes, @NonNull final LoadingTask task) {
        if (loadingDialog == null) {
            loadingDialog = new MaterialAlertDialogBuilder(this)
                    .setCancelable(false)
                    .setView(R.layout.dialog_loading)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The worker posted this dismiss after execute returned, so the join
                            // is brief; it guarantees the thread has ended before onDismiss reads
                            // the player.
                            waitForWorker();
                            task.onDismiss();
                            // Cleared only after onDismiss, so a showLoading call made from inside
                            // onDismiss is ignored.
                            loadingDialog = null;
                            screenReceiver.unregister(VoiceChanger.this);
                            MediaUtils.setKeepScreenOn(VoiceChanger.this, false);
                        }
                    }).create();
            // The worker starts only once the dialog is on screen, and keep-screen-on and the
            // screen receiver stay active for the whole task.
            loadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ((TextView) loadingDialog.findViewById(R.id.tv_loading_msg)).setText(messageRes);
                    MediaUtils.setKeepScreenOn(VoiceChanger.this, true);
                    screenReceiver.register(VoiceChanger.this);
                    waitForWorker();
                    workerThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            task.execute();
                            // Dismissal is posted back to the handler's thread so the dialog is
                            // not touched from the worker.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                }
                            });
                        }
                    });
                    workerThread.start();
                }
            });
            // Showing is posted to the handler, so it happens on a later turn of the main loop.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.show();
                }
            });
        }
    }

    public final void startPlayback(int effectId) {
        // Focus is requested before each start. Removing progressUpdater before posting it keeps a
        // single copy of the poller queued.
        focusHelper.requestFocus();
        player.playSound(audioPath, effectId);
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    public final void stopPlayback() {
        // Removing the poller means its UI reset does not run, so callers update the UI in their
        // onDismiss instead.
        player.stopSound();
        handler.removeCallbacks(progressUpdater);
    }

    public final void saveAudio(final String destPath, final int effectId, final int fileType) {
        // The play UI is cleared up front because execute stops any playback before rendering the
        // effect to destPath.
        playPauseButton.setSelected(false);
        adapter.setPlaying(false);
        showLoading(R.string.msg_saving, new LoadingTask() {
            @Override
            public void execute() {
                if (player.isPlaying()) {
                    stopPlayback();
                }
                player.saveRecording(audioPath, destPath, effectId);
            }

            @Override
            public void onDismiss() {
                // Registration runs on the main thread after the file has been written, and its
                // SaveCallback then reports the result.
                registerSavedFile(destPath, fileType);
            }
        });
    }

    /**
     * Blocks the calling thread until the worker ends. An interrupt is only logged, and the
     * reference is cleared either way.
     */
    public final void waitForWorker() {
        if (workerThread != null) {
            if (workerThread.isAlive()) {
                try {
                    workerThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            workerThread = null;
        }
    }

    public final void registerSavedFile(final String filePath, final int fileType) {
        // fileType goes both to MediaUtils and to SaveCallback, which forwards it as the
        // "audio_type" extra.
        MediaUtils.insertMediaFile(this, filePath, fileType, new SaveCallback(this, fileType, filePath));
    }

    /**
     * Work run on a background thread while the loading dialog is shown.
     */
    public interface LoadingTask {
        /**
         * Runs on the worker thread, so it must not touch views.
         */
        void execute();

        /**
         * Runs on the main thread after execute has returned and the worker has been joined, so it
         * may update views.
         */
        void onDismiss();
    }
}
