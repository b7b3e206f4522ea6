/*
 * Loads and shows full-screen ads from AdMob, with Facebook as fallback, spaced by a minimum
 * interval. The constructor preloads AdMob when ads are enabled. An AdMob load failure starts a
 * Facebook load, and the first Facebook error starts AdMob again. tryShowAd stores the caller's
 * callback: it receives true when a shown ad is dismissed, or false at once when nothing is shown.
 * Each dismissal reloads the same network and stamps lastShownTime.
 */
package app.ads.view;

import android.content.Context;

import androidx.annotation.NonNull;

import app.ads.AdSettings;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAdManager {
	public interface InterstitialCallback {
		void onResult(boolean success);
	}

	public com.google.android.gms.ads.InterstitialAd admobInterstitial;
	public InterstitialAd facebookInterstitial;
	public boolean facebookFailed;
	public Context context;
	public InterstitialCallback callback;
	/**
	 * This stays zero until the first dismissal, so the first tryShowAd passes the interval check
	 * whenever the interval is below the current epoch milliseconds.
	 */
	public long lastShownTime;

	public InterstitialAdManager(@NonNull Context context) {
		this.context = context;
		preload();
	}

	public void destroy() {
		if (facebookInterstitial != null) {
			facebookInterstitial.destroy();
		}
	}

	/**
	 * The object and its listener are created once, and each call sends a fresh request on it.
	 * Every failure in onAdFailedToLoad hands over to loadFacebook.
	 */
	public final void loadAdmob() {
		if (admobInterstitial == null) {
			admobInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
			admobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
			admobInterstitial.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					if (callback != null) {
						callback.onResult(true);
					}
					// Reloads right after close so a new ad is ready for the next show.
					// lastShownTime is stamped on dismissal, not when the ad appears.
					loadAdmob();
					lastShownTime = System.currentTimeMillis();
				}

				@Override
				public void onAdFailedToLoad(LoadAdError errorCode) {
					loadFacebook();
				}
			});
		}
		AdRequest adRequest = new AdRequest.Builder().build();
		admobInterstitial.loadAd(adRequest);
	}

	public void preload() {
		if (AdSettings.getInstance(context).isAdsEnabled()) {
			loadAdmob();
		}
	}

	public final void loadFacebook() {
		if (facebookInterstitial == null) {
			facebookInterstitial = new InterstitialAd(context, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
		}
		InterstitialAd.InterstitialLoadAdConfig config = facebookInterstitial.buildLoadAdConfig().withAdListener(new AbstractAdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				// Nothing in this class resets facebookFailed, so only the first Facebook error
				// starts a new AdMob load. If a later AdMob failure is followed by another
				// Facebook error, the chain ends with no load in progress.
				if (!facebookFailed) {
					facebookFailed = true;
					loadAdmob();
				}
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				if (callback != null) {
					callback.onResult(true);
				}
				loadFacebook();
				lastShownTime = System.currentTimeMillis();
			}
		}).build();
		facebookInterstitial.loadAd(config);
	}

	public void showAd(InterstitialCallback callback) {
		tryShowAd(false, callback);
	}

	public void tryShowAd(boolean force, InterstitialCallback callback) {
		this.callback = callback;
		// Example: with an interval of 60000 and an ad dismissed at 1000000, a call at 1030000
		// sees 30000 elapsed. It skips both networks and reports false. Passing force skips this
		// check.
		if (force || System.currentTimeMillis() - lastShownTime >= AdSettings.getInterstitialInterval(context)) {
     		// AdMob is tried first, and Facebook only when AdMob has no loaded ad.
     		if (showAdmob()) {
     			return;
			} else if (showFacebook()) {
     			return;
			}
		}
		if (this.callback != null) {
			this.callback.onResult(false);
		}
	}

	public final boolean showAdmob() {
		if (admobInterstitial != null && admobInterstitial.isLoaded()) {
			admobInterstitial.show();
			return true;
		}
		return false;
	}

	public final boolean showFacebook() {
		// The test short-circuits so that show() runs only on a loaded ad, and the return value of
		// show() decides success.
		return facebookInterstitial != null && facebookInterstitial.isAdLoaded() && facebookInterstitial.show();
	}
}
