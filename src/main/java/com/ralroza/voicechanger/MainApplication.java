/*
 * Process start hook that sets up the ad settings before any activity is created.
 */
package com.ralroza.voicechanger;

import app.ads.AdSettings;

import androidx.multidex.MultiDexApplication;

public class MainApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        AdSettings.initialize(this);
    }
}
