/*
 * Holds the activity it was registered with as its registered flag: register stores it and listens
 * for screen on and off broadcasts, while unregister removes the listener and clears it. onReceive
 * acts only while the activity is stored, and only on screen on.
 */
package com.ralroza.voicechanger.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.lib.util.MediaUtils;

/**
 * Registered while a loading dialog runs: when the screen is turned back on during the work, it
 * keeps it on until unregister. Both calls may repeat; each acts only on a change.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {
    private Activity activity;

    public void register(Activity activity) {
        // A second register while registered is ignored, so the receiver is never registered
        // twice.
        if (this.activity == null) {
            this.activity = activity;
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            // Screen-off broadcasts are received too, but onReceive ignores them.
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            activity.registerReceiver(this, filter);
        }
    }

    public void unregister(Activity activity) {
        if (this.activity != null) {
            // The receiver is unregistered through the activity passed here, which should be the
            // one given to register.
            activity.unregisterReceiver(this);
            this.activity = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The null check drops a broadcast that arrives after unregister.
        if (activity != null && Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            MediaUtils.setKeepScreenOn(activity, true);
        }
    }
}
