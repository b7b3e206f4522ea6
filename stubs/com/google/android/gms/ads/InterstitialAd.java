// Stand-in for the AdMob SDK's interstitial ad (com.google.android.gms.ads.InterstitialAd).
// Nothing is fetched: a load answers on the main looper with a placeholder ad; a show reports the ad closed at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    /** The one test-only switch: every AdMob load (interstitial and native) fails while it is set. */
    public static boolean failLoads;

    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failLoads) {
                    listener.onAdFailedToLoad(new LoadAdError());
                } else {
                    // Unlike the SDK, no onAdLoaded callback is made here; only isLoaded shows
                    // that the load succeeded.
                    loaded = true;
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The placeholder closes at once. */
    public void show() {
        loaded = false;
        listener.onAdClosed();
    }
}
