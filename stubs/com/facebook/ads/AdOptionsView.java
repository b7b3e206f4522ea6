// Stand-in for the Facebook Audience Network SDK's AdOptionsView (com.facebook.ads.AdOptionsView): an empty view.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout nativeAdLayout) {
        // Ignores both ad arguments and shows nothing, unlike the SDK.
        super(context);
    }
}
