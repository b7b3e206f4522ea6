/*
 * Handles the action-sheet choices for one sound shown in AudioPlayer. Ringtone assignment records
 * the sound on the player and either runs setAsRingtone at once or first sends the user to the
 * write-settings screen. Contact assignment shows an interstitial whose callback opens the contact
 * picker. Sharing and details are delegated to WtfFileProvider and the player's detail dialog.
 */
package com.ralroza.voicechanger.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.MenuItem;

import com.ralroza.voicechanger.R;
import com.ralroza.voicechanger.model.SoundDetail;
import com.ralroza.voicechanger.provider.WtfFileProvider;

public class MenuListener implements MenuItem.OnMenuItemClickListener {
    public final AudioPlayer player;
    public final SoundDetail detail;

    public MenuListener(AudioPlayer player, SoundDetail detail) {
        this.player = player;
        this.detail = detail;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_assign_to_ringtone:
                player.setPendingRingtone(detail);
                // From Android M on, write-settings access is needed; request code 14 is what
                // AudioPlayer.onActivityResult checks before retrying setAsRingtone. Older
                // versions set the ringtone directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(player)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + player.getPackageName()));
                        player.startActivityForResult(intent, 14);
                    } else {
                        player.setAsRingtone();
                    }
                } else {
                    player.setAsRingtone();
                }
                break;
            case R.id.action_assign_to_contact:
                player.showInterstitialAd(new ContactAssignCallback(this));
                break;
            case R.id.action_share:
                WtfFileProvider.shareSound(player, detail);
                break;
            case R.id.action_detail:
                player.showDetailDialog(detail);
                break;
            // Unknown items return false so other handlers may process them.
            default:
                return false;
        }
        return true;
    }
}
