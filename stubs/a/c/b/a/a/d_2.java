// Stand-in for the AdMob SDK's AdRequest and its Builder (com.google.android.gms.ads.AdRequest, scrambled names).
package a.c.b.a.a;

public class d_2 {
    public static class a_2 {
        /** build */
        public d_2 d() {
            return new d_2();
        }
    }
}
