/*
 * Boots the app under Robolectric the way a launcher would, and leaves a picture of its first
 * screen. start registers the stub media and contacts providers, fills them through addAudio and
 * addContacts, then launches the manifest's launcher activity. It loops to answer permission
 * requests and run pending work, and finally lays out and draws the window. wavDuration supplies
 * one duration that goes both to ShadowMediaPlayer and to the media store row, so playback and
 * list show the same length. The providers must be registered before anything is inserted.
 */
package com.ralroza.voicechanger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;

import app.stub.ContactsProvider;
import app.stub.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app in Robolectric as a device would (the host's part only; not a test):
 * MainApplication, then the manifest's launcher activity, with storage mounted, the device's media
 * store and contacts filled from -Dstart.audio (a folder; files under Ringtones/ or Alarms/ are
 * ringtones or alarms, the rest music) and -Dstart.contacts (lines "name,number"), each permission
 * granted when the app asks, and a picture of the screen written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // A mounted state lets app code that checks external storage treat it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On a device the public folders (Music, Ringtones...) lie inside the storage folder; not so in Robolectric.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The authorities are those of MediaStore and ContactsContract, so the app's ordinary
        // queries reach these stubs.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // Both properties are optional; a missing or empty one leaves that provider empty.
        String audio = System.getProperty("start.audio"), contacts = System.getProperty("start.contacts");
        if (audio != null && !audio.isEmpty()) addAudio(new File(audio));
        if (contacts != null && !contacts.isEmpty()) addContacts(new File(contacts));

        // setPackage keeps the lookup to this app's own launcher activity; the manifest must
        // declare one, or resolveActivity returns null.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        System.out.println("start: " + app.getClass().getName() + ", launcher " + launcher.activityInfo.name);
        // setup drives the activity through create, start, resume and visible, so its first
        // permission request may already be waiting.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // The last request answered, compared by identity, so each request is granted once even
        // though it stays the last one.
        ShadowActivity.PermissionsRequest answered = null;
        for (int i = 0; i < 100; i++) { // about 2 s for requests to be answered and loaders to finish
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null && asked != answered) { // the user taps "Allow"
                answered = asked;
                System.out.println("start: granted " + Arrays.toString(asked.requestedPermissions));
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // The result array is zero-filled, and zero is PackageManager.PERMISSION_GRANTED,
                // so the activity sees every permission granted, matching the grant on the shadow
                // application.
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[asked.requestedPermissions.length]);
            }
            // The sleep lets AsyncTask background threads progress; idleFor then runs main-looper
            // tasks due within 10 ms, which delivers their onPostExecute calls.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Nothing lays the window out here, so it is measured and laid out at a fixed 480 by 800
        // px before being drawn into a bitmap of that size.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The start.png property overrides the path; its folder must already exist.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Reports whether the launcher activity finished during start, for example by leaving
        // right away.
        System.out.println("start: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " finished" : " shown")
                + "; screen in " + png.getAbsolutePath());
    }

    /** Copies each audio file into the device's storage and enters it in the media store. */
    private void addAudio(File dir) throws Exception {
        // The walk recurses into subfolders, the extension match ignores case, and sorting fixes
        // the order of inserts and so of the row ids.
        List<File> files = Files.walk(dir.toPath()).map(p -> p.toFile())
                .filter(f -> f.isFile() && f.getName().matches("(?i).+\\.(wav|mp3|ogg|m4a|aac|flac|amr)")).sorted()
                .collect(java.util.stream.Collectors.toList());
        for (File file : files) {
            // Only the file's immediate folder decides the type, as a prefix match ignoring case:
            // "Alarms/beep.wav" becomes an alarm and "Ringtone/a.mp3" a ringtone.
            String folder = file.getParentFile().getName().toLowerCase();
            boolean ringtone = folder.startsWith("ringtone"), alarm = folder.startsWith("alarm");
            File to = new File(Environment.getExternalStoragePublicDirectory(ringtone ? Environment.DIRECTORY_RINGTONES
                    : alarm ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_MUSIC), file.getName());
            to.getParentFile().mkdirs();
            // Files with the same name that land in the same target folder replace one another;
            // the last in sorted order wins.
            Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Only WAV files get a real length; other formats are entered with 0 ms.
            long duration = wavDuration(to);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(to.getPath()), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
            String name = file.getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, to.getPath());
            // The title is the name without its last extension: "beep.wav" becomes "beep".
            values.put(MediaStore.Audio.Media.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            values.put(MediaStore.Audio.Media.ARTIST, "<unknown>");
            values.put(MediaStore.Audio.Media.DURATION, duration);
            values.put(MediaStore.Audio.Media.IS_MUSIC, !ringtone && !alarm);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtone);
            values.put(MediaStore.Audio.Media.IS_ALARM, alarm);
            // DATE_ADDED is stored in seconds, hence the division of the millisecond timestamp.
            values.put(MediaStore.Audio.Media.DATE_ADDED, to.lastModified() / 1000);
            // insert returns the new row's uri, which is printed beside the file.
            System.out.println("start: audio " + app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                    + " " + to + " (" + duration + " ms)");
        }
    }

    /** A WAV file's length in ms from its header (byte rate and data size); 0 for anything else. */
    static long wavDuration(File file) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] id = new byte[4];
            in.readFully(id);
            // Any file that does not begin with a RIFF header is given 0 ms.
            if (!"RIFF".equals(new String(id, "US-ASCII"))) return 0;
            // Skips the 12-byte RIFF header, made of id, size and form type, to reach the first
            // chunk.
            in.seek(12);
            long byteRate = 0;
            // The loop goes on while a full 8-byte chunk header still fits in the file.
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(id);
                // WAV sizes are little-endian, hence reverseBytes, and the mask reads them as
                // unsigned; odd-sized chunks carry a pad byte, so next is rounded up to an even
                // offset.
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL, next = in.getFilePointer() + size + (size & 1);
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    // Skips the format tag, channel count and sample rate to reach the byte rate.
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                } else if (chunk.equals("data") && byteRate > 0) {
                    // The size is capped at the bytes actually present, for truncated files; for
                    // example, 441000 data bytes at 88200 bytes per second give 5000 ms. A data
                    // chunk found before fmt is skipped, since the byte rate is still 0.
                    return Math.min(size, in.length() - in.getFilePointer()) * 1000 / byteRate;
                }
                in.seek(next);
            }
            return 0;
        }
    }

    /** One contact with one number per line: "name,number". */
    private void addContacts(File file) throws Exception {
        for (String line : Files.readAllLines(file.toPath())) {
            // The last comma splits the line, so names may hold commas: "Doe, Jane,555" gives the
            // name "Doe, Jane" and the number "555".
            int comma = line.lastIndexOf(',');
            // Blank lines, lines starting with '#', and lines without a comma are skipped.
            if (line.trim().isEmpty() || line.startsWith("#") || comma < 0) continue;
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.DISPLAY_NAME, line.substring(0, comma).trim());
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, line.substring(comma + 1).trim());
            // Each line becomes one phone row in the contacts stub, which ContactLoader later
            // reads back.
            System.out.println("start: contact " + app.getContentResolver().insert(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values) + " " + line);
        }
    }
}
