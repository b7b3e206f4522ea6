/*
 * Binds a loaded AdMob UnifiedNativeAd to a freshly inflated UnifiedNativeAdView and makes that
 * view the parent's only child. The constructor looks up each asset view by ID, registers it on
 * the ad view, fills or hides it from the ad data, and only then attaches the ad with setNativeAd.
 * The adView field keeps the populated view for the caller.
 */
package app.ads.view;

import app.ads.ViewIds;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class UnifiedNativeAdPopulator {
	public UnifiedNativeAdView adView;

	public UnifiedNativeAdPopulator(ViewGroup parent, @LayoutRes int layout, UnifiedNativeAd adData) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// The layout's root must be a UnifiedNativeAdView or this cast throws. Because each call
		// inflates anew, visibility changes made below never carry over from an earlier ad.
		this.adView = (UnifiedNativeAdView) inflater.inflate(layout, null, false);
		ImageView ad_app_icon = this.adView.findViewById(ViewIds.ad_icon);
		Button ad_call_to_action = this.adView.findViewById(ViewIds.ad_cta);
		TextView ad_headline = this.adView.findViewById(ViewIds.ad_header_line);
		RatingBar ad_stars = this.adView.findViewById(ViewIds.ad_stars);
		TextView ad_body = this.adView.findViewById(ViewIds.ad_body);
		TextView ad_price = this.adView.findViewById(ViewIds.ad_price);
		TextView ad_store = this.adView.findViewById(ViewIds.ad_store);
		TextView ad_advertiser = this.adView.findViewById(ViewIds.ad_advertiser);
		MediaView ad_media_view = this.adView.findViewById(ViewIds.ad_media_view);

		// Registers every asset view with the ad view, including any lookup that returned null for
		// an ID the layout lacks.
		this.adView.setIconView(ad_app_icon);
		this.adView.setCallToActionView(ad_call_to_action);
		this.adView.setHeadlineView(ad_headline);
		this.adView.setStarRatingView(ad_stars);
		this.adView.setBodyView(ad_body);
		this.adView.setPriceView(ad_price);
		this.adView.setStoreView(ad_store);
		this.adView.setAdvertiserView(ad_advertiser);
		this.adView.setMediaView(ad_media_view);

		// Each asset view is optional: a layout without that ID yields null and the step is
		// skipped. With no icon the icon view becomes GONE and frees its space. Text fields and stars
		// below become INVISIBLE and keep theirs.
		if (ad_app_icon != null) {
			if (adData.getIcon() != null) {
				ad_app_icon.setImageDrawable(adData.getIcon().getDrawable());
			} else {
				ad_app_icon.setVisibility(View.GONE);
			}
		}

		if (ad_call_to_action != null) {
			if (TextUtils.isEmpty(adData.getCallToAction())) {
				ad_call_to_action.setVisibility(View.INVISIBLE);
			} else {
				ad_call_to_action.setText(adData.getCallToAction());
			}
		}
		if (ad_headline != null) {
			// The headline has no emptiness check and is set whenever the view exists.
			ad_headline.setText(adData.getHeadline());
		}
		if (ad_stars != null) {
			// A null rating hides the stars; otherwise the Double is narrowed to the float that
			// RatingBar takes.
			if (adData.getStarRating() == null) {
				ad_stars.setVisibility(View.INVISIBLE);
			} else {
				ad_stars.setRating(adData.getStarRating().floatValue());
			}
		}
		if (ad_body != null) {
			if (TextUtils.isEmpty(adData.getBody())) {
				ad_body.setVisibility(View.INVISIBLE);
			} else {
				ad_body.setText(adData.getBody());
			}
		}
		if (ad_price != null) {
			if (TextUtils.isEmpty(adData.getPrice())) {
				ad_price.setVisibility(View.INVISIBLE);
			} else {
				ad_price.setText(adData.getPrice());
			}
		}
		if (ad_store != null) {
			if (TextUtils.isEmpty(adData.getStore())) {
				ad_store.setVisibility(View.INVISIBLE);
			} else {
				ad_store.setText(adData.getStore());
			}
		}
		if (ad_advertiser != null) {
			if (TextUtils.isEmpty(adData.getAdvertiser())) {
				ad_advertiser.setVisibility(View.INVISIBLE);
			} else {
				ad_advertiser.setText(adData.getAdvertiser());
			}
		}

		// Attaches the ad only after every asset view has been registered and filled.
		this.adView.setNativeAd(adData);
		parent.removeAllViews();
		parent.addView(this.adView);
		// Forces the root to be visible, whatever visibility the layout declares.
		this.adView.setVisibility(View.VISIBLE);
	}
}
