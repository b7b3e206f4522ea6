// Stand-in for the AdMob SDK's interstitial ad (com.google.android.gms.ads.InterstitialAd, scrambled name).
// Nothing is fetched: a load answers on the main looper with a placeholder ad; a show reports the ad closed at once.
package a.c.b.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class i {
    /** The one test-only switch: every AdMob load (interstitial and native) fails while it is set. */
    public static boolean failLoads;

    private b_2 listener;
    private boolean loaded;

    public i(Context context) {
    }

    /** setAdUnitId */
    public void f(String adUnitId) {
    }

    /** setAdListener */
    public void d(b_2 listener) {
        this.listener = listener;
    }

    /** loadAd */
    public void c(d_2 request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failLoads) {
                    listener.h(new j());
                } else {
                    loaded = true;
                }
            }
        });
    }

    /** isLoaded */
    public boolean b() {
        return loaded;
    }

    /** show: the placeholder closes at once */
    public void i() {
        loaded = false;
        listener.f();
    }
}
