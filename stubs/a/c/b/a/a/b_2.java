// Stand-in for the AdMob SDK's AdListener (com.google.android.gms.ads.AdListener, scrambled name).
package a.c.b.a.a;

public abstract class b_2 {
    /** onAdClosed */
    public void f() {
    }

    /** onAdFailedToLoad */
    public void h(j error) {
    }

    /** onAdClicked */
    public void w() {
    }
}
