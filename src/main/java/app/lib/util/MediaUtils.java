package app.lib.util;

import app.lib.R;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MediaUtils {

    /**
     * Rounds to the nearest pixel. For example, 16 dp at density 2.625 gives 42 px.
     */
    public static int dpToPx(@NonNull Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics()));
    }

    public static String formatDuration(long duration) {
        return formatTime(duration, 1);
    }

    /**
     * Negative durations are treated as zero. Hours are taken off first so minutes stay below 60.
     * For example, 3,725,000 ms is 1 h 2 min 5 s: "01:02:05" for format 1 or 3, and "02:05" for
     * format 2, which drops the hour.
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
     * Returns milliseconds, or 0 when neither source gives a duration. A missing duration key
     * makes parseInt throw, which leaves 0 and moves on to the MediaPlayer fallback.
     */
    public static int getAudioDuration(@NonNull Context context, String path) {
        int duration = 0;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(path);
            duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (duration > 0) {
            return duration;
        }
        try {
            // The path is a plain file path, so it needs a file scheme to become a Uri. create
            // returns null when the file can't be prepared. The player is released straight after
            // reading the duration.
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
        // Passing true resolves references, so data holds the final colour value rather than a
        // resource reference.
        theme.resolveAttribute(resId, typedValue, true);
        return typedValue.data;
    }

    public static Drawable getSelectableItemDrawable(@NonNull Context context) {
        // The AppCompat theme wrapper lets selectableItemBackground resolve even when the caller's
        // theme does not define it.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = wrapper.getTheme();
        theme.resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
        return ContextCompat.getDrawable(wrapper, typedValue.resourceId);
    }

    public static void setKeepScreenOn(@NonNull Activity activity, boolean keepScreenOn) {
        if (keepScreenOn) {
            // The flag is only added when it is not already set. Clearing an unset flag has no
            // effect, so the else branch needs no check.
            if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
