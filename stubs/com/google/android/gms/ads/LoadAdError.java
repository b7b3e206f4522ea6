// Stand-in for the AdMob SDK's LoadAdError (com.google.android.gms.ads.LoadAdError).
package com.google.android.gms.ads;

/**
 * Unlike the SDK's class, this error carries no code, message or domain.
 */
public class LoadAdError {
}
