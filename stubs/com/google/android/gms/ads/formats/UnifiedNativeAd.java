// Stand-in for the AdMob SDK's UnifiedNativeAd (com.google.android.gms.ads.formats.UnifiedNativeAd):
// a placeholder ad with fixed texts and no icon.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    /** The SDK's NativeAd.Image. */
    public static class Image {
        public Drawable getDrawable() {
            return null;
        }
    }

    public void destroy() {
    }

    /**
     * These texts are fixed here, while the SDK returns the loaded ad's assets; the icon, price,
     * rating and store are always null.
     */
    public String getAdvertiser() {
        return "Advertiser";
    }

    public String getBody() {
        return "Placeholder ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getHeadline() {
        return "Test ad";
    }

    public Image getIcon() {
        return null;
    }

    public String getPrice() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public String getStore() {
        return null;
    }
}
