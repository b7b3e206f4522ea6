/*
 * Drives the audio selector screen over a media store stub: four tabs for music, ringtones, alarms
 * and this app's saved files, plus search, the actions on each sound, deletion, sharing and
 * setting a ringtone. setUp writes small wav files into the external storage folders and inserts
 * matching media rows; one of them goes through MediaUtils.insertMediaFile, so it also lists under
 * Edited. start builds the screen and polls the main looper until the pager adapter and all four
 * list adapters exist. Tests reach rows through row, which lays out the RecyclerView first, and
 * act on the sheet that pick opens. tearDown lets pending snackbars time out and then destroys the
 * screen.
 */
package app.audiolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.lib.util.MediaUtils;
import app.stub.MediaStoreProvider;

import com.ralroza.voicechanger.R;
import com.ralroza.voicechanger.activity.AudioPlayer;
import com.ralroza.voicechanger.activity.AudioSelector;
import com.ralroza.voicechanger.activity.ContactSelector;
import com.ralroza.voicechanger.activity.VoiceChanger;
import com.ralroza.voicechanger.model.SoundDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioSelectorTest {
    /**
     * Both permissions are always granted, denied and answered together, as one pair.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;
    /**
     * Set by start, or by a test that builds the screen itself; tearDown destroys it when it is
     * set.
     */
    private ActivityController<AudioSelector> controller;
    private AudioSelector activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        // The last argument picks which media flag is set: 0 music, 1 ringtone, 2 alarm. That flag
        // decides which tab lists the sound.
        sound("Drum Loop", Environment.DIRECTORY_MUSIC, 0);
        sound("bird song", Environment.DIRECTORY_MUSIC, 0);
        sound("Bell", Environment.DIRECTORY_RINGTONES, 1);
        sound("Siren", Environment.DIRECTORY_ALARMS, 2);
        // A file this app saved: marked by insertMediaFile, so it also shows under Edited.
        File saved = file("Robot", Environment.DIRECTORY_MUSIC);
        MediaUtils.insertMediaFile(app, saved.getPath(), 0, uri -> { });
    }

    /** Destroying the screen unregisters its lists from the bus, which outlives the test. */
    @After
    public void tearDown() {
        // Material's snackbar queue outlives the test, and the looper reset would drop the timeout of
        // a snackbar still showing: it is let run out here, or the next test's snackbar waits behind it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // controller is still null when a test builds its screens without assigning it.
        if (controller != null) controller.destroy();
    }

    /** The device's folder for the type (Robolectric puts its public folders elsewhere). */
    private static File folder(String dir) {
        return new File(Environment.getExternalStorageDirectory(), dir);
    }

    private static File file(String title, String dir) throws Exception {
        File folder = folder(dir);
        folder.mkdirs();
        // Each file holds 64 zero bytes; that size is what the details dialog reports.
        File file = new File(folder, title + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return file;
    }

    private void sound(String title, String dir, int type) throws Exception {
        ContentValues values = new ContentValues();
        // DATA ties the row to the file on disk; rows() and the delete calls match rows by this
        // path.
        values.put(MediaStore.Audio.Media.DATA, file(title, dir).getPath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, "Artist " + title);
        // 3000 ms is shown on screen as 00:03.
        values.put(MediaStore.Audio.Media.DURATION, 3000);
        values.put(MediaStore.Audio.Media.IS_MUSIC, type == 0);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == 1);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == 2);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void idle() {
        // Runs every task already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen and waits until every list has loaded. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(AudioSelector.class).setup();
        activity = controller.get();
        // Up to 300 rounds, about three seconds of real time: the sleep gives the background loads
        // real time to finish, and the looper time delivers their results.
        for (int i = 0; i < 300 && !loaded(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(loaded());
    }

    private boolean loaded() {
        idle();
        // pagerAdapter stays null until the storage and permission checks pass.
        if (activity.pagerAdapter == null) return false;
        for (int i = 0; i < 4; i++) {
            // A fragment's adapter exists only once its list load has delivered.
            if (list(i).adapter == null) return false;
        }
        return true;
    }

    private AudioListFragment list(int i) {
        // Pager positions are 0 music, 1 ringtones, 2 alarms and 3 Edited.
        return (AudioListFragment) activity.pagerAdapter.getItem(i);
    }

    private static List<String> titles(AudioListFragment list) {
        List<String> titles = new ArrayList<>();
        for (SoundDetail s : list.adapter.getItems()) titles.add(s.getTitle());
        return titles;
    }

    private static View row(AudioListFragment list, int position) {
        RecyclerView rv = list.recyclerView;
        // A fixed 480x800 layout creates the visible rows; findViewHolderForAdapterPosition
        // returns null for a row outside the laid-out area, so position must be one that fits on
        // screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Opens the sound sheet of the row by a tap and picks the action. */
    private void pick(AudioListFragment list, int position, int action) {
        // A tap opens the sound sheet; a long press also opens it, as
        // deleteRemovesFileRowAndEveryListEntry shows.
        row(list, position).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(action).performClick();
        idle();
    }

    private Cursor rows(String path) {
        // Selects media rows whose DATA equals path; callers only count them.
        return app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
    }

    @Test
    public void listsEachTypeInItsTab() throws Exception {
        start();
        // Titles sort ignoring case, so lowercase bird song comes first. Robot lists both under
        // music and under Edited.
        assertEquals("[bird song, Drum Loop, Robot]", titles(list(0)).toString());
        assertEquals("[Bell]", titles(list(1)).toString());
        assertEquals("[Siren]", titles(list(2)).toString());
        assertEquals("[Robot]", titles(list(3)).toString());
        // Row 1 is Drum Loop; its subtitle joins the 3000 ms duration, as 00:03, with the artist.
        View row = row(list(0), 1);
        assertTrue(hasText(row, "Drum Loop"));
        assertTrue(hasText(row, "00:03 - Artist Drum Loop"));
        assertTrue(hasText(activity.tabLayout, "Edited"));
    }

    @Test
    public void drawerTabsAndPagerFollowEachOther() throws Exception {
        start();
        // The drawer's alarm item moves the pager to page 2 and changes the screen title.
        activity.findViewById(R.id.nav_alarm).performClick();
        idle();
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals("Alarm", activity.getTitle().toString());
        // The tab strip is the TabLayout's first child, with one child per tab; tapping a tab
        // moves the pager, and the selection follows both ways.
        ViewGroup strip = (ViewGroup) activity.tabLayout.getChildAt(0);
        assertTrue(strip.getChildAt(2).isSelected());
        strip.getChildAt(1).performClick();
        idle();
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertTrue(strip.getChildAt(1).isSelected());
        assertFalse(strip.getChildAt(2).isSelected());
    }

    @Test
    public void scrollingResizesTheFabWhichOpensThePicker() throws Exception {
        // Thirty extra tracks make the music list long enough to scroll.
        for (int i = 0; i < 30; i++) sound("Track " + i, Environment.DIRECTORY_MUSIC, 0);
        start();
        RecyclerView rv = list(0).recyclerView;
        // row lays the list out; scrollBy has no effect on a list that has not been laid out.
        row(list(0), 0);
        // Scrolling down shrinks the extended fab, and scrolling back up even partway extends it
        // again.
        rv.scrollBy(0, 300);
        idle();
        assertFalse(activity.getFab().isExtended());
        rv.scrollBy(0, -100);
        idle();
        assertTrue(activity.getFab().isExtended());
        activity.getFab().performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoiceChanger.class.getName(), intent.getComponent().getClassName());
        // The fab sends the value pick_file in place of a file path.
        assertEquals("pick_file", intent.getStringExtra("audio_path"));
    }

    @Test
    public void storageNotMountedShowsItsErrorAndOkCloses() throws Exception {
        // Each storage state paired with the message expected for it; the read-only text is
        // written out here, the other two come from resources.
        String[][] cases = {{Environment.MEDIA_MOUNTED_READ_ONLY, "The storage is read-only."},
                {Environment.MEDIA_SHARED, app.getString(R.string.sdcard_shared)},
                {Environment.MEDIA_REMOVED, app.getString(R.string.no_sdcard)}};
        for (String[] c : cases) {
            ShadowEnvironment.setExternalStorageState(c[0]);
            AudioSelector selector = Robolectric.buildActivity(AudioSelector.class).setup().get();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(hasText(dialog.getWindow().getDecorView(), c[1]));
            // No lists are built while storage is unusable.
            assertNull(selector.pagerAdapter);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(selector.isFinishing());
        }
    }

    @Test
    public void permissionDeniedClosesGrantedLoads() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        ActivityController<AudioSelector> denied = Robolectric.buildActivity(AudioSelector.class).setup();
        // The request code is read from the permission request and reused to answer the second
        // screen as well.
        int code = shadowOf(denied.get()).getLastRequestedPermission().requestCode;
        denied.get().onRequestPermissionsResult(code, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(denied.get().isFinishing());

        // Permissions are still denied here, so this screen also waits with no adapter. Granting
        // them and delivering the result builds the pager and keeps the screen open.
        AudioSelector granted = Robolectric.buildActivity(AudioSelector.class).setup().get();
        assertNull(granted.pagerAdapter);
        shadowOf(app).grantPermissions(STORAGE);
        granted.onRequestPermissionsResult(code, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNotNull(granted.pagerAdapter);
        assertFalse(granted.isFinishing());
    }

    @Test
    public void searchFiltersByTitleAndCollapseShowsAll() throws Exception {
        start();
        MenuItem search = activity.toolbar.getMenu().findItem(R.id.action_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        idle();
        // Expanding search empties the list until a query is typed.
        assertEquals(0, list(0).adapter.getItemCount());
        ((SearchView) search.getActionView()).setQuery("DRUM", false);
        // Matching ignores case.
        assertEquals("[Drum Loop]", titles(list(0)).toString());
        ((SearchView) search.getActionView()).setQuery("o", false);
        // A letter anywhere in the title matches, and o occurs in all three music titles.
        assertEquals("[bird song, Drum Loop, Robot]", titles(list(0)).toString());
        ((SearchView) search.getActionView()).setQuery("zzz", false);
        assertEquals(0, list(0).adapter.getItemCount());
        search.collapseActionView();
        // Collapsing the search view brings back all three music entries.
        assertEquals(3, list(0).adapter.getItemCount());
    }

    @Test
    public void editAndPlayOpenTheirScreens() throws Exception {
        start();
        SoundDetail drum = list(0).adapter.getItems().get(1);
        // The row's edit button and the sheet's edit action both open the editor with the sound's
        // path.
        row(list(0), 1).findViewById(R.id.btn_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoiceChanger.class.getName(), edit.getComponent().getClassName());
        assertEquals(drum.getPath(), edit.getStringExtra("audio_path"));

        pick(list(0), 1, R.id.action_edit);
        assertEquals(drum.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("audio_path"));

        pick(list(0), 1, R.id.action_play);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayer.class.getName(), play.getComponent().getClassName());
        // The player receives the whole music list, three sounds, along with the sound that was
        // tapped.
        assertEquals(3, play.getParcelableArrayListExtra("song_list").size());
        assertEquals(drum, play.getParcelableExtra("playing_item"));
    }

    @Test
    public void anEventWhileTheListsLoadIsLeftToTheirLoad() throws Exception {
        // The loads are held until the events have been handled.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        controller = Robolectric.buildActivity(AudioSelector.class).setup();
        activity = controller.get();
        // Robot's row is removed from the store first, and then its remove event reaches the music
        // list before that list has loaded.
        File robot = new File(folder(Environment.DIRECTORY_MUSIC), "Robot.wav");
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + " = ?", new String[]{robot.getPath()});
        list(0).onEvent(new Intent("com.ralroza.intent.action.REMOVE_SONG").putExtra("song_detail", new SoundDetail(5, "Artist Robot", "Robot", robot.getPath(), 3000)));
        // An event carrying a media URI and audio_type 3 moves the pager to position 3.
        list(3).onEvent(new Intent().setData(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1)).putExtra("audio_type", 3));
        assertEquals(3, activity.getViewPager().getCurrentItem());
        // The held loads run only now and read the store as it stands, so the lists lack Robot and
        // Edited is empty.
        for (Runnable load : loads) load.run();
        idle();
        assertEquals("[bird song, Drum Loop]", titles(list(0)).toString());
        assertTrue(list(3).adapter.isEmpty());
    }

    @Test
    public void deleteRemovesFileRowAndEveryListEntry() throws Exception {
        start();
        // Index 2 is Robot, the sound this app saved, which is also the only entry under Edited.
        SoundDetail robot = list(0).adapter.getItems().get(2);
        // performLongClick returns true only if the row handled the long press, which opens the
        // sound sheet.
        assertTrue(row(list(0), 2).performLongClick());
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.action_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deletion removes the file, its media row and its entry in every list, so Edited shows
        // its empty view and a success snackbar appears.
        assertFalse(new File(robot.getPath()).exists());
        assertEquals(0, rows(robot.getPath()).getCount());
        assertEquals("[bird song, Drum Loop]", titles(list(0)).toString());
        assertTrue(list(3).adapter.isEmpty());
        assertEquals(View.VISIBLE, list(3).emptyView.getVisibility());
        assertTrue(hasText(activity.getCoordinatorLayout(), app.getString(R.string.msg_success_delete)));
    }

    @Test
    public void aFileThatCannotBeDeletedStays() throws Exception {
        // A folder with a file in it: File.delete fails and it still exists.
        sound("Stuck", Environment.DIRECTORY_ALARMS, 2);
        File stuck = new File(folder(Environment.DIRECTORY_ALARMS), "Stuck.wav");
        stuck.delete();
        stuck.mkdirs();
        new File(stuck, "inside").createNewFile();
        start();
        // Stuck sorts after Siren, so it is row 1 of the alarm tab.
        pick(list(2), 1, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A failed delete leaves the file, its row and its list entry in place and shows the
        // failure snackbar instead.
        assertTrue(stuck.exists());
        assertEquals(1, rows(stuck.getPath()).getCount());
        assertEquals("[Siren, Stuck]", titles(list(2)).toString());
        assertTrue(hasText(activity.getCoordinatorLayout(), app.getString(R.string.msg_can_not_delete)));
    }

    @Test
    public void shareSendsTheFileThroughAChooser() throws Exception {
        // FileProvider keeps its roots from an earlier test's storage folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        start();
        // Bell is the only ringtone, so it is row 0 of that tab.
        pick(list(1), 0, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from this app's FileProvider, not a file path.
        assertEquals("com.ralroza.voicechanger.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Bell.wav"));
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void detailsShowTheSound() throws Exception {
        start();
        SoundDetail bell = list(1).adapter.getItems().get(0);
        pick(list(1), 0, R.id.action_detail);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The 64 in Size is the byte length of the file written in setUp.
        assertTrue(text, text.contains("Title: Bell\nArtist: Artist Bell\nDuration: 00:03\nSize: 64"));
        assertTrue(text, text.contains("Path: " + bell.getPath()));
    }

    @Test
    public void assignToContactOpensTheContactList() throws Exception {
        start();
        SoundDetail bell = list(1).adapter.getItems().get(0);
        pick(list(1), 0, R.id.action_assign_to_contact);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactSelector.class.getName(), intent.getComponent().getClassName());
        assertEquals(bell, intent.getParcelableExtra("song_detail"));
    }

    private void canWrite(boolean allowed) {
        // Sets the write-settings app op for this process's uid and package; MODE_ERRORED makes
        // the check for permission to write system settings fail.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsRingtoneAsksForTheGrantThenApplies() throws Exception {
        // Without the grant, choosing ringtone opens the system screen to ask for it and applies
        // nothing, so the ringtone tab still holds only Bell.
        canWrite(false);
        start();
        SoundDetail drum = list(0).adapter.getItems().get(1);
        pick(list(0), 1, R.id.action_assign_to_ringtone);
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(1, list(1).adapter.getItemCount());
        canWrite(true);
        // The result comes back cancelled, yet the ringtone is applied, because by then the grant
        // is present.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        // Drum Loop becomes a ringtone, the system ringtone setting holds its media URI, it joins
        // the ringtone tab after Bell, and a success snackbar shows.
        assertTrue(MediaUtils.isRingtone(app, drum));
        assertEquals(drum.getMediaUri(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("[Bell, Drum Loop]", titles(list(1)).toString());
        assertTrue(hasText(activity.getCoordinatorLayout(), app.getString(R.string.msg_success_default_ringtone)));
    }
}
