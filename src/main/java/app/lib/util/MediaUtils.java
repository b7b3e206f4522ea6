/*
 * Static helpers for the Android media store, plus a few theme and window utilities. Sounds are
 * always read with the fixed PROJECTION, so readSound can take columns by position. querySounds
 * returns a category cursor, querySound a single row, and insertMediaFile and setAsRingtone write
 * rows, with the package name stored as composer to mark files this app saved. Durations come from
 * file metadata with a MediaPlayer fallback, and formatTime turns them into clock strings. The
 * rest resolve theme colours, dp sizes and the selectable item background, and toggle
 * keep-screen-on.
 */
package app.lib.util;

import app.lib.R;

import com.ralroza.voicechanger.model.SoundDetail;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MediaUtils {

    /**
     * The formats the file picker offers: the ones the voice effect player can decode.
     */
    public static final String[] AUDIO_EXTENSIONS = {"mp3", "wav"};

    /**
     * Order matters: readSound reads index 0 as id, 1 artist, 2 title, 3 file path and 4 duration,
     * so a change here must be made there too.
     */
    private static final String[] PROJECTION = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};

    /**
     * Reads one sound from a cursor made with PROJECTION.
     */
    public static SoundDetail readSound(Cursor cursor) {
        return new SoundDetail(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4));
    }

    /**
     * Returns the first row the query gives, or null when it gives none.
     */
    private static SoundDetail querySound(Context context, Uri uri, String selection, String[] args) {
        // The cursor is closed in finally, so it is released even when readSound throws. A null
        // cursor from the resolver gives null.
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, selection, args, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? readSound(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Queries the media store's sounds: type 0 music, 1 ringtones, 2 alarms, 3 the files this
     * app saved (marked by insertMediaFile with the package name as composer).
     */
    public static Cursor querySounds(Context context, int audioType) {
        // Indexed by audioType for types 0 to 2. Type 3 returns before the array is used, and any
        // other value throws ArrayIndexOutOfBoundsException.
        String[] columns = {MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM};
        if (audioType == 3) {
            return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    MediaStore.Audio.Media.COMPOSER + " = ?", new String[]{context.getPackageName()}, null);
        }
        // "!= 0" matches rows whose flag is set. The caller owns the returned cursor and must
        // close it.
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                columns[audioType] + " != 0", null, null);
    }

    public static SoundDetail getSoundDetailFromUri(Context context, Uri uri) {
        // Null when the uri matches no row.
        return querySound(context, uri, null, null);
    }

    /**
     * Never null: a file the media store does not know gets its name without extension as title,
     * an unknown artist and the duration read from the file.
     */
    public static SoundDetail getSoundDetailFromPath(Context context, String path) {
        SoundDetail detail = querySound(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path});
        if (detail == null) {
            // The duration comes from the file itself through getAudioDuration, because there is
            // no row to read it from.
            detail = new SoundDetail(0, MediaStore.UNKNOWN_STRING, getTitle(path), path, getAudioDuration(context, path));
        }
        return detail;
    }

    private static String getTitle(String path) {
        String name = new File(path).getName();
        // Requiring the dot past index 0 keeps names that start with a dot whole: "voice.wav"
        // gives "voice", "a.b.mp3" gives "a.b", and ".mp3" stays ".mp3".
        return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /**
     * Adds a saved file to the media store as type 0 music, 1 ringtone or 2 alarm, marked as this
     * app's file, and gives its uri to the listener on the main thread.
     */
    public static void insertMediaFile(Context context, String path, int type, final OnUriInsertedListener listener) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, getTitle(path));
        values.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
        values.put(MediaStore.Audio.Media.COMPOSER, context.getPackageName());
        values.put(MediaStore.Audio.Media.DURATION, getAudioDuration(context, path));
        // DATE_ADDED is stored in seconds, hence the division of the millisecond clock.
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        // For types 0 to 2 exactly one flag is true. Any other type leaves all three false, so the
        // row appears only in the saved-files list, which matches on composer.
        values.put(MediaStore.Audio.Media.IS_MUSIC, type == 0);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == 1);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == 2);
        final Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The listener runs on the main looper, so it may touch views even when this method is
        // called from a background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUriInserted(uri);
            }
        });
    }

    @DrawableRes
    public static int getCoverResource(SoundDetail sound, int audioType) {
        // Type 0 and any unknown type fall through to the music cover.
        switch (audioType) {
            case 1:
                return R.drawable.cover_ringtone;
            case 2:
                return R.drawable.cover_alarm;
            case 3:
                return R.drawable.cover_edited;
            default:
                return R.drawable.cover_music;
        }
    }

    public static boolean isRingtone(Context context, SoundDetail sound) {
        // True only when a row with the sound's id exists and has its ringtone flag set.
        return querySound(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + " = ? AND "
                + MediaStore.Audio.Media.IS_RINGTONE + " != 0", new String[]{String.valueOf(sound.getId())}) != null;
    }

    /**
     * Flags the sound's media store row as a ringtone, so the ringtone list finds it.
     */
    public static void setAsRingtone(Context context, SoundDetail sound) {
        ContentValues values = new ContentValues();
        // Only IS_RINGTONE changes, so a music sound keeps its music flag and then shows in both
        // lists.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(sound.getId())});
    }

    public interface OnUriInsertedListener {
        void onUriInserted(Uri uri);
    }

    public static int dpToPx(@NonNull Context context, int dp) {
        // Rounds the scaled value: 16 dp at density 2.0 gives 32 px, and 3 dp at 1.5 gives 4.5,
        // which rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics()));
    }

    public static String formatDuration(long duration) {
        return formatTime(duration, 1);
    }

    /**
     * Negative input is treated as 0. Hours, minutes and seconds are taken apart in turn: 3725000
     * ms gives 1 h, 2 min, 5 s, which prints as 01:02:05 with format 1 or 3 and as 02:05 with
     * format 2; 65000 ms gives 01:05 with format 1.
     */
    public static String formatTime(long duration, int format) {
        if (duration < 0) {
            duration = 0;
        }
        long hour = TimeUnit.MILLISECONDS.toHours(duration);
        long minute = TimeUnit.MILLISECONDS.toMinutes(duration - TimeUnit.HOURS.toMillis(hour));
        long second = TimeUnit.MILLISECONDS.toSeconds(duration - TimeUnit.HOURS.toMillis(hour) - TimeUnit.MINUTES.toMillis(minute));
        String format1 = String.format(Locale.getDefault(), "%1$02d:%2$02d", minute, second);
        String format2 = String.format(Locale.getDefault(), "%1$02d:%2$02d:%3$02d", hour, minute, second);
        // 2: always mm:ss, 3: always hh:mm:ss, anything else: hours only when there are any
        if (format != 2) {
            return format != 3 && hour <= 0 ? format1 : format2;
        }
        return format1;
    }

    @ColorInt
    public static int getAccentColor(@NonNull Context context) {
        return getColor(context, R.attr.colorAccent);
    }

    @ColorInt
    public static int getPrimaryColor(@NonNull Context context) {
        return getColor(context, R.attr.colorPrimary);
    }

    /**
     * Returns milliseconds, or 0 when neither way works. The retriever goes first; a missing
     * duration key makes parseInt throw, which is caught. Release sits in finally so the retriever
     * is freed even on failure.
     */
    public static int getAudioDuration(@NonNull Context context, String path) {
        int duration = 0;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(path);
                duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } finally {
                mmr.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (duration > 0) {
            return duration;
        }
        try {
            // MediaPlayer.create returns null when the file cannot be opened, and duration then
            // stays 0.
            MediaPlayer player = MediaPlayer.create(context, Uri.parse("file://" + path));
            if (player != null) {
                duration = player.getDuration();
                player.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    @ColorInt
    public static int getTextColorPrimary(@NonNull Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    @ColorInt
    public static int getTextColorSecondary(@NonNull Context context) {
        return getColor(context, android.R.attr.textColorSecondary);
    }

    @ColorInt
    private static int getColor(@NonNull Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Passing true resolves references. An attribute that ends in a colour resource (also a
        // colour state list, whose data is no colour) is read through that resource.
        theme.resolveAttribute(resId, typedValue, true);
        return typedValue.resourceId != 0 ? ContextCompat.getColor(context, typedValue.resourceId) : typedValue.data;
    }

    public static Drawable getSelectableItemDrawable(@NonNull Context context) {
        // Wrapping in an AppCompat theme lets the attribute resolve even when the given context's
        // theme does not define it.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = wrapper.getTheme();
        theme.resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
        return ContextCompat.getDrawable(wrapper, typedValue.resourceId);
    }

    public static void setKeepScreenOn(@NonNull Activity activity, boolean keepScreenOn) {
        if (keepScreenOn) {
            // The flag is added only when it is missing; clearing runs unconditionally.
            if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
