// Stand-in for the AdMob SDK's AdLoader and its Builder (com.google.android.gms.ads.AdLoader).
// Nothing is fetched: a load answers on the main looper with a placeholder native ad, or fails while
// InterstitialAd.failLoads is set.
package com.google.android.gms.ads;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdLoader {
    private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener adListener;
    private AdListener listener;
    private boolean loading;

    public boolean isLoading() {
        return loading;
    }

    /**
     * The request, ad unit id and options are ignored; the outcome depends only on
     * InterstitialAd.failLoads as read when the posted task runs, not when loadAd is called.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (InterstitialAd.failLoads) {
                    listener.onAdFailedToLoad(new LoadAdError());
                } else {
                    adListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd());
                }
            }
        });
    }

    public static class Builder {
        private final AdLoader loader = new AdLoader();

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener adListener) {
            loader.adListener = adListener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            loader.listener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return loader;
        }
    }
}
