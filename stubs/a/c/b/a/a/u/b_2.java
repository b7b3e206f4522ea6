// Stand-in for the AdMob SDK's NativeAdOptions and its Builder (com.google.android.gms.ads.formats.NativeAdOptions, scrambled names).
package a.c.b.a.a.u;

import a.c.b.a.a.r;

public class b_2 {
    public static class a_2 {
        /** setVideoOptions */
        public a_2 f(r videoOptions) {
            return this;
        }

        /** build */
        public b_2 a() {
            return new b_2();
        }
    }
}
