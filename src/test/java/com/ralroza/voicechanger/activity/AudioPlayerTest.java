/*
 * Checks the AudioPlayer screen against a real AudioPlayerService made by Robolectric and handed
 * to bindService through the shadow application. Each test launches the screen from a plain list
 * activity with an unsorted playlist. It then drives buttons, rows and the row sheet, and asserts
 * the service state and the screen's views together. Ringtone, contact and share actions go
 * through the stub media provider, the write-settings app op and the started intents.
 */
package com.ralroza.voicechanger.activity;

import static com.ralroza.voicechanger.service.AudioPlayerServiceTest.idle;
import static com.ralroza.voicechanger.service.AudioPlayerServiceTest.sound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.stub.MediaStoreProvider;
import app.lib.util.MediaUtils;

import com.ralroza.voicechanger.R;
import com.ralroza.voicechanger.model.SoundDetail;
import com.ralroza.voicechanger.service.AudioPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private Application app;
    private ServiceController<AudioPlayerService> serviceController;
    private AudioPlayerService service;
    private SoundDetail alpha, bravo, charlie;
    private ActivityController<AudioPlayer> controller;
    private AudioPlayer player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The service is only created, not started, so the screen's bind is what connects the two.
        serviceController = Robolectric.buildService(AudioPlayerService.class).create();
        service = serviceController.get();
        // Any bindService for AudioPlayerService now gets this service's binder, so the screen and
        // the test share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        // Alpha is the long sound (the ring's maximum becomes 12000), while bravo and charlie are
        // short enough to end within a few hundred ms of clock.
        alpha = sound(1, "Alpha", 12000);
        bravo = sound(2, "Bravo", 300);
        charlie = sound(3, "Charlie", 300);
    }

    @After
    public void tearDown() {
        // Material's snackbar queue outlives the test, and the looper reset would drop the timeout of
        // a snackbar still showing: it is let run out here, or the next test's snackbar waits behind it.
        idle(5000);
    }

    /** A list's play: the unsorted list and the chosen sound go to AudioPlayer.launch. */
    private void start(SoundDetail playing) {
        // A plain Activity stands in for the list screen, so launch can be called with a real
        // context.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // The list is passed unsorted on purpose, so that sorting by title is tested.
        AudioPlayer.launch(list, new ArrayList<>(Arrays.asList(charlie, alpha, bravo)), playing, 3);
        // The screen is built from the intent launch really started, so the extras travel as in
        // the app.
        controller = Robolectric.buildActivity(AudioPlayer.class, shadowOf(list).getNextStartedActivity()).setup();
        player = controller.get();
        // Lets the bind and the first play run before any assertion.
        idle(0);
    }

    private String title() {
        // The title line reads "Title - Artist", as the tests compare.
        return player.titleText.getText().toString();
    }

    @Test
    public void launchSortsByTitleAndPlaysTheChosenSound() {
        start(bravo);
        // After sorting, the adapter and the service hold the same order: Alpha, Bravo, Charlie.
        assertEquals(Arrays.asList(alpha, bravo, charlie), player.playlistAdapter.songs);
        assertEquals(Arrays.asList(alpha, bravo, charlie), service.playlist);
        assertTrue(service.isPlaying());
        assertEquals(bravo, service.getCurrentSound());
        assertEquals("Bravo - Artist", title());
        // Bravo sits at index 1 of the sorted list, so that row is selected.
        assertEquals(1, player.playlistAdapter.getSelectedPosition());
        // A selected play/pause button marks the playing state.
        assertTrue(player.playPauseButton.isSelected());
    }

    @Test
    public void playPauseToggles() {
        start(alpha);
        // One click on the container pauses and a second resumes; the button's selection follows
        // the service.
        player.playPauseContainer.performClick();
        assertFalse(service.isPlaying());
        assertFalse(player.playPauseButton.isSelected());
        player.playPauseContainer.performClick();
        assertTrue(service.isPlaying());
        assertTrue(player.playPauseButton.isSelected());
    }

    @Test
    public void nextAndPreviousStepTitleAndSelection() {
        start(alpha);
        player.nextButton.performClick();
        // Advancing to the next sound is handled through the main looper, so it is idled before
        // reading the title.
        idle(0);
        assertEquals("Bravo - Artist", title());
        assertEquals(1, player.playlistAdapter.getSelectedPosition());
        player.prevButton.performClick();
        idle(0);
        assertEquals("Alpha - Artist", title());
        assertEquals(0, player.playlistAdapter.getSelectedPosition());
    }

    @Test
    public void longPressOnNextOrPreviousSeeksFiveSeconds() {
        start(alpha);
        // Two seconds of playing clock gives a position well inside alpha's 12000 ms before
        // seeking.
        idle(2000);
        int at = service.getCurrentPosition();
        player.nextButton.performLongClick();
        idle(0);
        // A long press on next seeks forward by 5000 ms rather than changing the sound; the one on
        // prev seeks back by the same amount.
        assertEquals(at + 5000, service.getCurrentPosition());
        player.prevButton.performLongClick();
        idle(0);
        assertEquals(at, service.getCurrentPosition());
    }

    @Test
    public void progressRingFollowsThePosition() {
        start(alpha);
        idle(3000);
        // The ring's maximum is the sound's duration in ms.
        assertEquals(12000, player.circleProgress.getMax());
        // The ring takes the position once a second.
        int progress = player.circleProgress.getProgress();
        // Because the ring refreshes only once a second, its progress may lag the service: after
        // 3000 ms it lies between 2000 and the current position.
        assertTrue(progress + " of " + service.getCurrentPosition(),
                progress >= 2000 && progress <= service.getCurrentPosition());
    }

    @Test
    public void ringAndRowThumbnailKeepTheirShapeInAnyLayout() {
        start(alpha);
        // Laid out wider than tall, the arc lies over the centred circle.
        player.circleProgress.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        player.circleProgress.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(100f, player.circleProgress.progressRect.centerX(), 0f);
        assertEquals(50f, player.circleProgress.progressRect.centerY(), 0f);
        // In a vertical list the height is left open: the thumbnail takes the width on both sides.
        View thumbnail = player.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_song_thumb);
        // An UNSPECIFIED height leaves the thumbnail free to size itself; it comes out 120 by 120,
        // square from the width.
        thumbnail.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(120, thumbnail.getMeasuredWidth());
        assertEquals(120, thumbnail.getMeasuredHeight());
    }

    @Test
    public void stopsAfterTheLastSong() {
        start(charlie);
        // Charlie is last in the sorted list and lasts 300 ms, so 400 ms of clock plays it to the
        // end with nothing after it.
        idle(400);
        assertFalse(service.isPlaying());
        assertEquals(charlie, service.getCurrentSound());
        // At the end the ring is full, the button is unselected and the adapter no longer marks a
        // playing row, while charlie stays the current sound.
        assertEquals(player.circleProgress.getMax(), player.circleProgress.getProgress());
        assertFalse(player.playPauseButton.isSelected());
        assertFalse(player.playlistAdapter.playing);
    }

    @Test
    public void playerErrorShowsItsSnackbar() {
        start(alpha);
        // Fires the error callback of the service's MediaPlayer, as a failed playback would.
        shadowOf(service.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(0);
        TextView text = player.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.msg_player_error), text.getText().toString());
    }

    @Test
    public void leavingUnbindsAndStopsTheService() {
        start(alpha);
        // Leaving the screen must both unbind it (the activity itself is the connection) and stop
        // the service.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(player));
        assertEquals(AudioPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The system then ends the service that nothing holds any more.
        serviceController.unbind().destroy();
    }

    @Test
    public void rowLongPressSelectsAndPlaysThatSong() {
        start(alpha);
        // Row 2 holds charlie in the sorted list; a long press plays it directly rather than
        // opening the sheet.
        player.recyclerView.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        idle(0);
        assertEquals(charlie, service.getCurrentSound());
        assertTrue(service.isPlaying());
        assertEquals(2, player.playlistAdapter.getSelectedPosition());
        assertEquals("Charlie - Artist", title());
    }

    /** Taps the row, then the sheet's item. */
    private void sheetItem(int position, int itemId) {
        // Tapping a row opens its sheet as a dialog, from which the item is then clicked.
        player.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(0);
        ShadowDialog.getLatestDialog().findViewById(itemId).performClick();
        idle(0);
    }

    private void setCanWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid, which is what the write-settings
        // check reads.
        shadowOf((AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void sheetSetsRingtoneAfterTheWriteSettingsRoundTrip() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Alpha is added to the stub media store first, so it has a media URI that can become the
        // ringtone.
        MediaUtils.insertMediaFile(app, alpha.getPath(), 0, uri -> { });
        // Without the write permission, choosing the ringtone action sends the user to the system
        // settings page instead of writing.
        setCanWrite(false);
        start(alpha);
        sheetItem(0, R.id.action_assign_to_ringtone);
        ShadowActivity.IntentForResult asked = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        // The settings screen is started for result with request code 14, which the result handler
        // must match.
        assertEquals(14, asked.requestCode);
        setCanWrite(true);
        // The grant is made before the result comes back, so the retried assignment can write the
        // setting.
        shadowOf(player).receiveResult(asked.intent, Activity.RESULT_OK, null);
        idle(0);
        // The default ringtone now points at alpha's media URI, and the media store marks alpha as
        // a ringtone.
        assertEquals(Uri.parse(alpha.getMediaUri()), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(MediaUtils.isRingtone(app, alpha));
    }

    @Test
    public void sheetAssignsToContactAfterTheAdStep() {
        start(alpha);
        // Row 1 is bravo, so the contact picker must receive bravo rather than the sound that is
        // playing.
        sheetItem(1, R.id.action_assign_to_contact);
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(ContactSelector.class.getName(), next.getComponent().getClassName());
        assertEquals(bravo, next.getParcelableExtra("song_detail"));
    }

    @Test
    public void sheetSharesTheFile() {
        // FileProvider keeps each authority's roots in a static cache, which outlives a test's storage folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        start(alpha);
        sheetItem(2, R.id.action_share);
        // Sharing starts a chooser; the actual ACTION_SEND intent is carried in its EXTRA_INTENT.
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Row 2 is charlie, and the shared content URI ends with that file's name.
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("/Charlie.wav"));
    }

    @Test
    public void sheetShowsTheDetails() {
        start(alpha);
        sheetItem(0, R.id.action_detail);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Alpha's 12000 ms appears as "00:12" in the details, next to its full path.
        assertTrue(message, message.contains("Duration: 00:12") && message.contains("Path: " + alpha.getPath()));
    }
}
