package com.ralroza.voicechanger.activity;

import app.ads.view.InterstitialAdManager;

public class ContactAssignCallback implements InterstitialAdManager.InterstitialCallback {
    public final MenuListener menuListener;

    public ContactAssignCallback(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onResult(boolean success) {
        // Opens the contact picker whatever the value of success, so contact assignment never
        // depends on the ad result.
        ContactSelector.start(menuListener.player, menuListener.detail);
    }
}
