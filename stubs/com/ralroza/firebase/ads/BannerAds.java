// Stand-in for the app's banner ad view (com.ralroza.firebase.ads.BannerAds): an empty placeholder that
// only records the activity lifecycle calls it gets. Nothing is fetched.
package com.ralroza.firebase.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerAds extends FrameLayout {
    public boolean paused;
    public boolean destroyed;

    public BannerAds(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
