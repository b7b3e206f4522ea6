/*
 * Queries the media store through MediaUtils on a background thread, reads each row into a
 * SoundDetail, sorts the list, and hands it to the listener on the main thread.
 */
package app.audio;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import app.lib.util.MediaUtils;

import com.ralroza.voicechanger.model.SoundDetail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the media store's sounds of one type off the main thread: 0 music, 1 ringtones, 2 alarms,
 * 3 the files this app saved. The list is sorted by title.
 */
public class SoundLoader extends AsyncTask<Void, Void, List<SoundDetail>> {
    private final Context context;
    private final int audioType;
    private final OnSoundsLoadedListener listener;

    public SoundLoader(Context context, int audioType, OnSoundsLoadedListener listener) {
        // The application context is kept, so the task holds no reference to an activity.
        this.context = context.getApplicationContext();
        this.audioType = audioType;
        this.listener = listener;
    }

    @Override
    protected List<SoundDetail> doInBackground(Void... voids) {
        List<SoundDetail> sounds = new ArrayList<>();
        Cursor cursor = MediaUtils.querySounds(context, audioType);
        // A null cursor leaves the list empty, and the listener still receives that empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                sounds.add(MediaUtils.readSound(cursor));
            }
            cursor.close();
        }
        // Sorting uses SoundDetail's natural ordering, the same one AudioAdapter.add relies on
        // when it inserts a sound.
        Collections.sort(sounds);
        return sounds;
    }

    @Override
    protected void onPostExecute(List<SoundDetail> sounds) {
        listener.onSoundsLoaded(sounds);
    }

    public interface OnSoundsLoadedListener {
        void onSoundsLoaded(List<SoundDetail> soundDetails);
    }
}
