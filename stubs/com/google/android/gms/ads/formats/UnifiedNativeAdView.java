// Stand-in for the AdMob SDK's native ad container view (com.google.android.gms.ads.formats.UnifiedNativeAdView):
// it only holds the asset views and the ad it was given.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    private View iconView, callToActionView, headlineView, starRatingView, bodyView, priceView, storeView, advertiserView;
    private MediaView mediaView;
    private UnifiedNativeAd nativeAd;

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconView(View v) { iconView = v; }

    public void setCallToActionView(View v) { callToActionView = v; }

    public void setHeadlineView(View v) { headlineView = v; }

    public void setStarRatingView(View v) { starRatingView = v; }

    public void setBodyView(View v) { bodyView = v; }

    public void setPriceView(View v) { priceView = v; }

    public void setStoreView(View v) { storeView = v; }

    public void setAdvertiserView(View v) { advertiserView = v; }

    public void setMediaView(MediaView v) { mediaView = v; }

    /**
     * This only stores the ad; the SDK also registers the asset views for clicks and impressions,
     * which this stub never does.
     */
    public void setNativeAd(UnifiedNativeAd ad) { nativeAd = ad; }
}
