/*
 * Shares a sound file with other apps: the file path becomes a content uri under this provider's
 * authority, and a chooser sends it with a temporary read grant.
 */
package com.ralroza.voicechanger.provider;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ralroza.voicechanger.R;
import com.ralroza.voicechanger.model.SoundDetail;

import java.io.File;

/**
 * Serves the app's sound files to other apps through content uris.
 */
public class WtfFileProvider extends FileProvider {
    /**
     * This authority must match the provider's declaration in the manifest, or getUriForFile
     * cannot resolve it.
     */
    public static final String AUTHORITY = "com.ralroza.voicechanger.provider";

    /**
     * Sends the sound's file through the app the user picks, with read access to its uri.
     */
    public static void shareSound(Activity activity, SoundDetail sound) {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for this provider.
        Uri uri = getUriForFile(activity, AUTHORITY, new File(sound.getPath()));
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_with)));
    }
}
