/*
 * Common base for the app's activities that owns the ad objects and the toolbar. onCreate creates
 * the interstitial manager, and the overridden setContentView finds the toolbar and banner in each
 * layout and then calls setupToolbar. The banner follows the pause, resume and destroy lifecycle.
 * Subclasses must call setContentView with a layout resource id for the toolbar and banner to be
 * found.
 */
package com.ralroza.voicechanger.activity;

import app.ads.view.InterstitialAdManager;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralroza.firebase.ads.BannerAds;
import com.ralroza.voicechanger.R;

public abstract class BaseActivity extends AppCompatActivity {
    public InterstitialAdManager interstitialAdManager;
    public Toolbar toolbar;
    public BannerAds bannerAds;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any subclass onCreate body runs, so showInterstitialAd works from there
        // on. It is destroyed in onDestroy.
        interstitialAdManager = new InterstitialAdManager(this);
    }

    @Override
    public void onDestroy() {
        // The banner is optional because layouts without a banner view leave it null.
        if (bannerAds != null) bannerAds.destroy();
        interstitialAdManager.destroy();
        super.onDestroy();
    }

    /**
     * The up arrow set in setupToolbar finishes the activity instead of navigating to a parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Layouts without a toolbar view leave the field null and get no action bar.
     */
    public void setupToolbar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onPause() {
        if (bannerAds != null) bannerAds.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAds != null) bannerAds.resume();
    }

    public void showInterstitialAd(InterstitialAdManager.InterstitialCallback callback) {
        interstitialAdManager.showAd(callback);
    }

    /**
     * The lookups run after inflation so both views exist; setupToolbar runs last because it
     * depends on the toolbar field.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = findViewById(R.id.toolbar);
        bannerAds = findViewById(R.id.banner_ads);
        setupToolbar();
    }
}
