/*
 * Loads one native ad at a time, from AdMob first and from Facebook when AdMob fails, and tells an
 * optional callback when an ad is ready or clicked. The constructor starts the AdMob load only if
 * ads are enabled. Each load method destroys the ad it held before requesting a new one, and the
 * first Facebook error starts one more AdMob load. After destroy(), the destroyed flag turns later
 * loads into no-ops and silences the callbacks. Callers read the ready ad through the two getters.
 */
package app.ads.view;

import android.content.Context;

import androidx.annotation.NonNull;

import app.ads.AdSettings;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class NativeAdManager {
	public interface NativeAdCallback {
		void onAdLoaded(NativeAdManager nativeAdManager);

		void onAdClicked(NativeAdManager nativeAdManager);
	}

	public AdLoader admobLoader;
	public UnifiedNativeAd admobNativeAd;

	public NativeAd facebookNativeAd;
	public boolean facebookFailed;
	public Context context;
	/**
	 * Only destroy() sets this, and nothing in the class clears it, so an instance cannot be
	 * reused after destroy().
	 */
	public boolean destroyed;
	public NativeAdCallback callback;

	public NativeAdManager(@NonNull Context context) {
		// Passes a null callback: loads still run, but nobody is notified.
		this(context, null);
	}

	public NativeAdManager(@NonNull Context context, NativeAdCallback callback) {
		this.context = context;
		this.callback = callback;
		loadAdmobIfAllowed();
	}

	public void destroy() {
		destroyed = true;
		if (admobNativeAd != null) {
			admobNativeAd.destroy();
			admobNativeAd = null;
		}
		if (facebookNativeAd != null) {
			facebookNativeAd.destroy();
			facebookNativeAd = null;
		}
	}

	public UnifiedNativeAd getAdmobNativeAd() {
		return admobNativeAd;
	}

	public NativeAd getFacebookNativeAd() {
		return facebookNativeAd;
	}

	public boolean isAdAvailable() {
		// The AdMob side counts only when admobLoader.isLoading() is false and an ad is stored, the
		// same test made before callback.onAdLoaded fires.
		return (admobLoader != null && !admobLoader.isLoading() && admobNativeAd != null) || (facebookNativeAd != null && facebookNativeAd.isAdLoaded());
	}

	public final void loadAdmob() {
		if (destroyed) {
			return;
		}
		// Any previous ad is destroyed and is dropped before the new request, so at most one
		// AdMob ad is held.
		if (admobNativeAd != null) {
			admobNativeAd.destroy();
			admobNativeAd = null;
		}
		AdLoader.Builder builder = new AdLoader.Builder(this.context, "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
		builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
			@Override
			public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
				// A load can finish after destroy(). The late ad is destroyed and not stored,
				// as destroy() does with a held ad.
				if (destroyed) {
					if (unifiedNativeAd != null) {
						unifiedNativeAd.destroy();
					}
					return;
				}
				admobNativeAd = unifiedNativeAd;
				// Notifies only when the loader has no requests still pending, so onAdLoaded fires
				// once the loader has finished.
				if (!admobLoader.isLoading()) {
					if (callback != null) {
						callback.onAdLoaded(NativeAdManager.this);
					}
				}
			}
		});   // set listener

		builder.withAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError errorCode) {
				// An AdMob failure hands over to Facebook, and loadFacebook itself returns early
				// once the manager is destroyed.
				loadFacebook();
			}

			@Override
			public void onAdClicked() {
				if (destroyed) {
					return;
				}
				// Clicks are reported only while an AdMob ad is held.
				if (admobNativeAd != null) {
					if (callback != null) {
						callback.onAdClicked(NativeAdManager.this);
					}
				}
			}
		});

		NativeAdOptions.Builder nativeAdOptionsBuilder = new NativeAdOptions.Builder();
		VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder();
		// Video ads start muted.
		videoOptionsBuilder.setStartMuted(true);

		// set native ad options..
		nativeAdOptionsBuilder.setVideoOptions(videoOptionsBuilder.build());

		builder.withNativeAdOptions(nativeAdOptionsBuilder.build());

		// Each call replaces the loader field, and both isAdAvailable and the loaded listener read
		// this latest loader.
		admobLoader = builder.build();

		AdRequest adRequest = new AdRequest.Builder().build();
		admobLoader.loadAd(adRequest);
	}

	public final void loadAdmobIfAllowed() {
		if (AdSettings.getInstance(context).isAdsEnabled()) {
			loadAdmob();
		}
	}

	public final void loadFacebook() {
		if (destroyed) {
			return;
		}
		// Destroys and drops the previous Facebook ad before creating a new one, so at most one is
		// held.
		if (facebookNativeAd != null) {
			facebookNativeAd.destroy();
			facebookNativeAd = null;
		}
		facebookNativeAd = new NativeAd(context, "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID");
		facebookNativeAd.loadAd(
				facebookNativeAd.buildLoadAdConfig()
						.withAdListener(new NativeAdListener() {
							@Override
							public void onMediaDownloaded(Ad ad) {

							}

							@Override
							public void onError(Ad ad, AdError adError) {
								// Nothing here resets facebookFailed, so only the first Facebook
								// error retries AdMob. That retry destroys any held AdMob ad
								// before it sends its request.
								if (!facebookFailed) {
									facebookFailed = true;
									loadAdmob();
								}
							}

							@Override
							public void onAdLoaded(Ad ad) {
								if (destroyed) {
									return;
								}
								// The ad was stored in facebookNativeAd before the load began, so
								// the callback can read it through getFacebookNativeAd.
								if (callback != null) {
									callback.onAdLoaded(NativeAdManager.this);
								}
							}

							@Override
							public void onAdClicked(Ad ad) {
								if (destroyed) {
									return;
								}
								if (callback != null) {
									callback.onAdClicked(NativeAdManager.this);
								}
							}

							@Override
							public void onLoggingImpression(Ad ad) {

							}
						})
						.build());
	}
}
