package app.ads.view;

import a.c.b.a.a.b_2;
import a.c.b.a.a.c_2;
import a.c.b.a.a.d_2;
import a.c.b.a.a.j;
import a.c.b.a.a.r;
import a.c.b.a.a.u.g;

import android.content.Context;

import androidx.annotation.NonNull;

import app.ads.AdSettings;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

/**
 * Loads one native ad, admobLoader first with Facebook as fallback, and reports loads and clicks
 * through callback. After destroy() no callback fires and no new load starts.
 */
public class NativeAdManager {
	public interface NativeAdCallback {
		void onAdLoaded2(NativeAdManager nativeAdManager);

		void onAdClicked2(NativeAdManager nativeAdManager);
	}

	public c_2 admobLoader;
	public g admobNativeAd;

	public NativeAd facebookNativeAd;
	public boolean facebookFailed;
	public Context context;
	public boolean destroyed;
	public NativeAdCallback callback;

	public NativeAdManager(@NonNull Context context) {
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
			admobNativeAd.a();
			admobNativeAd = null;
		}
		if (facebookNativeAd != null) {
			facebookNativeAd.destroy();
			facebookNativeAd = null;
		}
	}

	public g getAdmobNativeAd() {
		return admobNativeAd;
	}

	public NativeAd getFacebookNativeAd() {
		return facebookNativeAd;
	}

	public boolean isAdAvailable() {
		// The AdMob side counts only when admobLoader.a() is false and an ad is stored, the same
		// test made before onAdLoaded2 fires.
		return (admobLoader != null && !admobLoader.a() && admobNativeAd != null) || (facebookNativeAd != null && facebookNativeAd.isAdLoaded());
	}

	public final void loadAdmob() {
		if (destroyed) {
			return;
		}
		// Any previous ad has a() called and is dropped before the new request, so at most one
		// AdMob ad is held.
		if (admobNativeAd != null) {
			admobNativeAd.a();
			admobNativeAd = null;
		}
		c_2.a_2 builder = new c_2.a_2(this.context, "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
		builder.e(new g.a_2() {
			@Override
			public void b(g unifiedNativeAd) {
				// A load can finish after destroy(). The late ad is passed to a() and not stored,
				// as destroy() does with a held ad.
				if (destroyed) {
					if (unifiedNativeAd != null) {
						unifiedNativeAd.a();
					}
					return;
				}
				admobNativeAd = unifiedNativeAd;
				if (!admobLoader.a()) {
					if (callback != null) {
						callback.onAdLoaded2(NativeAdManager.this);
					}
				}
			}
		});   // set listener

		builder.f(new b_2() {
			@Override
			public void h(j errorCode) {
				loadFacebook();
			}

			@Override
			public void w() {
				if (destroyed) {
					return;
				}
				if (admobNativeAd != null) {
					if (callback != null) {
						callback.onAdClicked2(NativeAdManager.this);
					}
				}
			}
		});

		a.c.b.a.a.u.b_2.a_2 nativeAdOptionsBuilder = new a.c.b.a.a.u.b_2.a_2();
		r.a_2 videoOptionsBuilder = new r.a_2();
		videoOptionsBuilder.b(true);

		// set native ad options..
		nativeAdOptionsBuilder.f(videoOptionsBuilder.a());

		builder.g(nativeAdOptionsBuilder.a());

		admobLoader = builder.a();

		d_2 adRequest = new d_2.a_2().d();
		admobLoader.b(adRequest);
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
		// The previous Facebook ad is destroyed before its replacement is created, so only one is
		// live at a time.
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
								// One-shot flag: later Facebook errors start no new AdMob load.
								// Without it, the two sources would keep calling each other after
								// repeated failures.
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
								if (callback != null) {
									callback.onAdLoaded2(NativeAdManager.this);
								}
							}

							@Override
							public void onAdClicked(Ad ad) {
								if (destroyed) {
									return;
								}
								if (callback != null) {
									callback.onAdClicked2(NativeAdManager.this);
								}
							}

							@Override
							public void onLoggingImpression(Ad ad) {

							}
						})
						.build());
	}
}
