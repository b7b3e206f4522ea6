/*
 * Reacts to a saved recording being given a Uri by MediaUtils. It posts that Uri and the audio
 * type as an Intent on the default EventBus. It then shows a success snackbar on the activity's
 * coordinator layout, whose Play action opens AudioPlayer on that single sound. A second later it
 * asks the activity to show an interstitial ad. The activity's layout and handler are read when
 * the callback fires, not when it is built.
 */
package com.ralroza.voicechanger.activity;

import app.lib.util.MediaUtils;
import app.audio.SnackbarHelper;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralroza.voicechanger.R;
import com.ralroza.voicechanger.model.SoundDetail;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class SaveCallback implements MediaUtils.OnUriInsertedListener {
    private final VoiceChanger voiceChanger;
    private final int audioType;
    private final String path;

    public SaveCallback(VoiceChanger voiceChanger, int audioType, String path) {
        this.voiceChanger = voiceChanger;
        this.audioType = audioType;
        this.path = path;
    }

    @Override
    public void onUriInserted(final Uri uri) {
        EventBus.getDefault().post(new Intent().setData(uri).putExtra("audio_type", audioType));
        SnackbarHelper.makeSnackbar(voiceChanger.coordinatorLayout, R.string.save_success_message)
                .setAction(R.string.play, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Uri lookup is tried first, and the saved file path is the fallback
                        // when it yields nothing.
                        SoundDetail detail = MediaUtils.getSoundDetailFromUri(voiceChanger, uri);
                        if (detail == null) {
                            detail = MediaUtils.getSoundDetailFromPath(voiceChanger, path);
                        }
                        ArrayList<SoundDetail> list = new ArrayList<>();
                        list.add(detail);
                        AudioPlayer.launch(voiceChanger, list, detail, 3);
                    }
                })
                .setActionTextColor(ColorStateList.valueOf(ContextCompat.getColor(voiceChanger, R.color.colorAccent))).show();
        // The ad runs 1000 ms later on the activity's handler, so the snackbar is already showing
        // when it appears.
        voiceChanger.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                voiceChanger.showInterstitialAd(null);
            }
        }, 1000);
    }
}
