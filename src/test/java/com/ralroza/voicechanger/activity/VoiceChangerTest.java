/*
 * Checks the VoiceChanger screen, which plays a chosen audio file through a list of effect rows
 * and saves a row's result. A helper writes a real tone as a WAV, and the stub media store
 * registers saved files. The test counts bytes written to AudioTrack to check how long each
 * effect's output is. Loading and saving run on a worker thread behind a loading dialog, so tests
 * join that thread and idle the main looper before asserting. Saved files are announced through an
 * Intent on the EventBus.
 */
package com.ralroza.voicechanger.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.github.angads25.filepicker.model.FileListItem;
import com.github.angads25.filepicker.model.MarkedItemList;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.ralroza.voicechanger.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import app.lib.util.MediaUtils;
import app.stub.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class VoiceChangerTest {
    private ActivityController<VoiceChanger> controller;
    private VoiceChanger vc;
    private File song;
    private Intent posted;
    private final AtomicInteger bytesPlayed = new AtomicInteger();
    /**
     * Adds up the bytes the play thread writes to any AudioTrack, so the length of an effect's
     * output can be checked.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, data, format) -> bytesPlayed.addAndGet(data.length);

    /** A 16-bit mono 8 kHz WAV of the given number of samples of a 440 Hz tone. */
    public static File writeWav(File file, int samples) throws IOException {
        // The header follows the canonical 44-byte PCM WAV layout, little-endian, hence the
        // reversed bytes.
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // The RIFF size is 36 header bytes after this field plus 2 bytes per sample; 8000
            // samples give 16036.
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeInt(Integer.reverseBytes(0x00010001));
            out.writeInt(Integer.reverseBytes(8000));
            // The byte rate is 8000 samples a second times 2 bytes, which is 16000.
            out.writeInt(Integer.reverseBytes(16000));
            out.writeInt(Integer.reverseBytes(0x00100002));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                // The amplitude of 12000 stays inside the 16-bit range, and 440 Hz at 8 kHz gives
                // about 18 samples per cycle.
                out.writeShort(Short.reverseBytes((short) (12000 * Math.sin(2 * Math.PI * 440 * i / 8000))));
            }
        }
        return file;
    }

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both storage permissions are granted ahead of time, so the screen never asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The 8000 samples last one second at 8 kHz.
        song = writeWav(new File(Environment.getExternalStorageDirectory(), "voice.wav"), 8000);
        ShadowAudioTrack.addAudioDataListener(counter);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Material's snackbar queue outlives the test, and the looper reset would drop the timeout of
        // a snackbar still showing: it is let run out here, or the next test's snackbar waits behind it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        EventBus.getDefault().unregister(this);
        ShadowAudioTrack.removeAudioDataListener(counter);
        // The controller is null when a test never opened the screen.
        if (controller != null) controller.destroy();
    }

    @Subscribe
    public void onSaved(Intent intent) {
        posted = intent;
    }

    private void open(String path) {
        controller = Robolectric.buildActivity(VoiceChanger.class,
                new Intent(RuntimeEnvironment.getApplication(), VoiceChanger.class).putExtra("audio_path", path)).setup();
        vc = controller.get();
    }

    /** Shows the loading dialog, lets its worker finish and runs the dismissal. */
    private String finishTask() throws InterruptedException {
        // The first idle shows the loading dialog and starts the worker; joining it and idling
        // again runs the dismissal on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        Thread worker = vc.workerThread;
        if (worker != null) worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(vc.loadingDialog);
        // Returns the loading dialog's message, so callers can check whether it was loading or
        // saving.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_loading_msg)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = vc.findViewById(R.id.recycler_view);
        list.scrollToPosition(position);
        // The list is measured and laid out at 480 by 800 after scrolling, so the view holder for
        // the position exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The play thread writes to the AudioTrack on its own; waits for it to get that far. */
    private void assertBytesPlayed(int expected) throws InterruptedException {
        // Waits up to 2 s for the play thread to reach the expected count, and then requires it
        // exactly.
        for (int i = 0; i < 200 && bytesPlayed.get() < expected; i++) Thread.sleep(10);
        assertEquals(expected, bytesPlayed.get());
    }

    private void assertPlaying(boolean playing, int position) {
        // Player, button, adapter and selection must all agree on the state.
        assertEquals(playing, vc.player.isPlaying());
        assertEquals(playing, vc.playPauseButton.isSelected());
        assertEquals(playing, vc.adapter.playing);
        assertEquals(position, vc.adapter.getSelectedPosition());
    }

    @Test
    public void openedWithPathShowsTitleAndIsReady() {
        open(song.getPath());
        assertEquals("voice - " + android.provider.MediaStore.UNKNOWN_STRING, vc.songTitle.getText().toString());
        assertNotNull(vc.player);
        // The effect list has 20 rows.
        assertEquals(20, vc.adapter.getItemCount());
    }

    @Test
    public void pickFileLoadsChosenFileAndCancelCloses() throws Exception {
        // The special path "pick_file" makes the screen open a file picker instead of loading a
        // file.
        open("pick_file");
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertArrayEquals(MediaUtils.AUDIO_EXTENSIONS, picker.getProperties().extensions);
        FileListItem chosen = new FileListItem();
        chosen.setLocation(song.getPath());
        // The picker's selection is kept in a static list; the chosen file is marked there before
        // Select is pressed.
        MarkedItemList.addSingleFile(chosen);
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(song.getPath(), vc.audioPath);
        assertTrue(vc.songTitle.getText().toString().startsWith("voice - "));
        assertFalse(vc.isFinishing());
        controller.destroy();

        open("pick_file");
        ShadowDialog.getLatestDialog().findViewById(com.github.angads25.filepicker.R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the picker without a file closes the screen.
        assertTrue(vc.isFinishing());
    }

    @Test
    public void controlsPlayTheRowsEffects() throws Exception {
        open(song.getPath());
        // The first press plays row 0, deep voice (id 4): 8000 samples slowed to 10666.
        vc.findViewById(R.id.fl_play_pause).performClick();
        assertEquals(vc.getString(R.string.msg_loading), finishTask());
        assertPlaying(true, 0);
        // 8000 samples slowed by four thirds give 10666 samples of 2 bytes each.
        assertBytesPlayed(10666 * 2);

        vc.findViewById(R.id.btn_prev).performClick();
        finishTask();
        // Prev from row 0 wraps round to the last row, 19, and next from 19 wraps back to 0.
        assertPlaying(true, 19);
        vc.findViewById(R.id.btn_next).performClick();
        finishTask();
        assertPlaying(true, 0);
        vc.findViewById(R.id.btn_next).performClick();
        finishTask();
        assertPlaying(true, 1);

        vc.findViewById(R.id.fl_play_pause).performClick();
        finishTask();
        // Pausing keeps row 1 selected.
        assertPlaying(false, 1);

        // Row 16 is the chipmunk (id 1): twice as fast, 4000 samples.
        bytesPlayed.set(0);
        // The row's btn_save plays that row's effect; a tap on the row itself opens the save
        // dialog instead.
        row(16).findViewById(R.id.btn_save).performClick();
        finishTask();
        assertPlaying(true, 16);
        assertBytesPlayed(4000 * 2);
        row(14).performLongClick();
        finishTask();
        assertPlaying(true, 14);
    }

    @Test
    public void playbackEndOrFocusLossResetsTheButton() throws Exception {
        open(song.getPath());
        vc.findViewById(R.id.fl_play_pause).performClick();
        finishTask();
        // The deep voice output lasts about 1.33 s at 8 kHz, so polling up to 3 s lets playback
        // finish; the idle then delivers the end to the screen.
        for (int i = 0; i < 300 && vc.player.isPlaying(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertPlaying(false, 0);

        vc.findViewById(R.id.btn_next).performClick();
        finishTask();
        assertPlaying(true, 1);
        AudioManager audio = (AudioManager) vc.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Losing audio focus through the listener of the last focus request must stop playback but
        // keep the row.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        finishTask();
        assertPlaying(false, 1);
    }

    private AlertDialog openSaveDialog(int position) {
        row(position).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void save(AlertDialog dialog, String name) throws InterruptedException {
        if (name != null) ((EditText) dialog.findViewById(R.id.file_name_input)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A refused name leaves the dialog open and starts no task, so the task is awaited only
        // once the dialog has closed.
        if (!dialog.isShowing()) finishTask();
    }

    @Test
    public void savedEffectIsRegisteredAnnouncedAndPlayable() throws Exception {
        open(song.getPath());
        AlertDialog dialog = openSaveDialog(16);
        // The default name is the file's base name followed by the effect's name, and type 0 saves
        // into the Music folder.
        assertEquals("voice Chipmunk", ((EditText) dialog.findViewById(R.id.file_name_input)).getText().toString());
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.ringtone_type)).getSelectedItemPosition());
        save(dialog, null);
        assertEquals(vc.getString(R.string.msg_saving), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_loading_msg)).getText().toString());

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "voice Chipmunk.wav");
        // The chipmunk output is 4000 samples after the 44-byte header.
        assertEquals(44 + 4000 * 2, saved.length());
        assertEquals(0, posted.getIntExtra("audio_type", -1));
        assertNotNull(posted.getData());
        // The query for 3 finds the saved file by its path, so the save was registered in the
        // media store.
        android.database.Cursor edited = MediaUtils.querySounds(vc, 3);
        assertTrue(edited.moveToFirst());
        assertEquals(saved.getPath(), MediaUtils.readSound(edited).path);
        edited.close();

        // The snackbar's action opens AudioPlayer.
        vc.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent started = shadowOf(vc).getNextStartedActivity();
        assertEquals(AudioPlayer.class.getName(), started.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void saveDialogRefusesEmptyOrTakenNamesAndAddsSuffix() throws Exception {
        // TAKEN.WAV occupies the name "taken" in the folder the save dialog picks.
        writeWav(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "TAKEN.WAV"), 10);
        song = writeWav(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "ring.wav"), 8000);
        open(song.getPath());
        AlertDialog dialog = openSaveDialog(1);
        // A source in the Ringtones folder makes the type default to 1.
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.ringtone_type)).getSelectedItemPosition());
        save(dialog, "  ");
        assertTrue(dialog.isShowing());
        assertEquals(vc.getString(R.string.msg_file_name_is_not_empty), ShadowToast.getTextOfLatestToast());
        // "taken" is refused because TAKEN.WAV is already there, despite the different case.
        save(dialog, "taken");
        assertTrue(dialog.isShowing());
        assertEquals(vc.getString(R.string.msg_file_already_exists), ShadowToast.getTextOfLatestToast());
        save(dialog, "echo.wav");
        assertFalse(dialog.isShowing());
        // A name that already ends in .wav gets no second extension, and the file lands next to
        // the source.
        assertEquals(44 + 8000 * 2, new File(song.getParentFile(), "echo.wav").length());
    }

    @Test
    public void mp3SaveWritesAnMp3() throws Exception {
        open(song.getPath());
        AlertDialog dialog = openSaveDialog(2);
        ((Spinner) dialog.findViewById(R.id.audio_format)).setSelection(0);
        save(dialog, null);
        File mp3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "voice Reverb.mp3");
        byte[] head = new byte[3];
        try (java.io.FileInputStream in = new java.io.FileInputStream(mp3)) {
            assertEquals(3, in.read(head));
        }
        // An MP3 starts with an ID3 tag or with an MPEG frame sync: eleven set bits across the
        // first two bytes.
        assertTrue(new String(head, "ISO-8859-1").equals("ID3") || ((head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0));
    }
}
