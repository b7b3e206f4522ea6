// Stand-in for the AdMob SDK's AdLoader and its Builder (com.google.android.gms.ads.AdLoader, scrambled names).
// Nothing is fetched: a load answers on the main looper with a placeholder native ad, or fails while i.failLoads is set.
package a.c.b.a.a;

import a.c.b.a.a.u.g;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class c_2 {
    private g.a_2 adListener;
    private b_2 listener;
    private boolean loading;

    /** isLoading */
    public boolean a() {
        return loading;
    }

    /** loadAd */
    public void b(d_2 request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (i.failLoads) {
                    listener.h(new j());
                } else {
                    adListener.b(new g());
                }
            }
        });
    }

    public static class a_2 {
        private final c_2 loader = new c_2();

        public a_2(Context context, String adUnitId) {
        }

        /** forUnifiedNativeAd */
        public a_2 e(g.a_2 adListener) {
            loader.adListener = adListener;
            return this;
        }

        /** withAdListener */
        public a_2 f(b_2 listener) {
            loader.listener = listener;
            return this;
        }

        /** withNativeAdOptions */
        public a_2 g(a.c.b.a.a.u.b_2 options) {
            return this;
        }

        /** build */
        public c_2 a() {
            return loader;
        }
    }
}
