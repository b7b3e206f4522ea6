// Stand-in for the AdMob SDK's VideoOptions and its Builder (com.google.android.gms.ads.VideoOptions, scrambled names).
package a.c.b.a.a;

public class r {
    public static class a_2 {
        /** setStartMuted */
        public a_2 b(boolean startMuted) {
            return this;
        }

        /** build */
        public r a() {
            return new r();
        }
    }
}
