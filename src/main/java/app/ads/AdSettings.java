/*
 * Loads the ad schedule and the more-apps list once from a JSON file in assets into a static
 * instance, and answers whether ads and the more-apps prompt may show. getInstance reads the file
 * on first use, so the static helpers can be called in any order once a Context is at hand.
 * openApp tries three targets in turn: the installed app, then its store page through a market
 * link, then the store's web page.
 */
package app.ads;

import app.moreapps.model.AdsConfig;
import app.moreapps.model.MoreApp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The ad schedule and the more-apps list, read with Gson from the data file shipped in assets.
 * Ads run only once dateShowAds has passed, the more-apps prompt only once dateShowMoreApps has.
 */
public class AdSettings {
	/**
	 * The file name is relative to the assets folder, as read by AssetManager.open.
	 */
	public static final String DATA_FILE = "ads_data.json";
	/** Shortest time between two interstitials, in milliseconds. */
	public static final long INTERSTITIAL_INTERVAL = 60 * 1000L;
	/**
	 * Stays null until initialize runs, either directly or through the first getInstance call.
	 */
	public static AdSettings instance;

	/**
	 * Gson fills these fields by the serialized names; a key absent from the JSON leaves its field
	 * null.
	 */
	@SerializedName("adsConfig")
	public AdsConfig config;
	@SerializedName("moreApps")
	public List<MoreApp> moreApps;

	public static void initialize(Context context) {
		// Try-with-resources closes the reader and the asset stream, also when parsing throws.
		try (Reader reader = new InputStreamReader(context.getAssets().open(DATA_FILE), StandardCharsets.UTF_8)) {
			instance = new Gson().fromJson(reader, AdSettings.class);
		} catch (IOException e) {
			// A missing or unreadable asset becomes an unchecked exception, so callers of
			// getInstance need no IOException handling.
			throw new IllegalStateException("Cannot read assets/" + DATA_FILE, e);
		}
	}

	public static AdSettings getInstance(Context context) {
		if (instance == null) {
			initialize(context);
		}
		return instance;
	}

	public boolean isAdsEnabled() {
		return config.isAdsDatePassed();
	}

	public static long getInterstitialInterval(Context context) {
		return INTERSTITIAL_INTERVAL;
	}

	public static List<MoreApp> getMoreApps(Activity activity) {
		return getInstance(activity).moreApps;
	}

	public static boolean canShowMoreApps(Activity activity) {
		AdsConfig config = getInstance(activity).config;
		// The more-apps prompt keeps its own date, separate from the ads date used by
		// isAdsEnabled.
		return config.isDatePassed(config.dateShowMoreApps);
	}

	/** Opens the installed app, else its store page (market link, else the web page). */
	public static void openApp(Activity activity, String packageName) {
		// The launch intent is null when the package is not installed or has no launcher activity.
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (launch != null) {
			activity.startActivity(launch);
			return;
		}
		try {
			// The market scheme needs a store app to handle it; without one the call throws
			// ActivityNotFoundException and the web page is opened instead.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
}
