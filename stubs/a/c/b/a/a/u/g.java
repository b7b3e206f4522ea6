// Stand-in for the AdMob SDK's UnifiedNativeAd (com.google.android.gms.ads.formats.UnifiedNativeAd, scrambled name):
// a placeholder ad with fixed texts and no icon.
package a.c.b.a.a.u;

import android.graphics.drawable.Drawable;

public class g {
    /** OnUnifiedNativeAdLoadedListener */
    public interface a_2 {
        void b(g ad);
    }

    /** NativeAd.Image */
    public static class Image {
        /** getDrawable */
        public Drawable a() {
            return null;
        }
    }

    /** destroy */
    public void a() {
    }

    /** getAdvertiser */
    public String b() {
        return "Advertiser";
    }

    /** getBody */
    public String c() {
        return "Placeholder ad";
    }

    /** getCallToAction */
    public String d() {
        return "Open";
    }

    /** getHeadline */
    public String e() {
        return "Test ad";
    }

    /** getIcon */
    public Image f() {
        return null;
    }

    /** getPrice */
    public String h() {
        return null;
    }

    /** getStarRating */
    public Double i() {
        return null;
    }

    /** getStore */
    public String j() {
        return null;
    }
}
