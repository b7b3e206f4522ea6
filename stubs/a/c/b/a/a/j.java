// Stand-in for the AdMob SDK's LoadAdError (com.google.android.gms.ads.LoadAdError, scrambled name).
package a.c.b.a.a;

public class j {
}
