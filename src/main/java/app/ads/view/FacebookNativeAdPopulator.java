/*
 * Inflates a native ad layout, fills its text views from a loaded Facebook NativeAd, places the
 * ad-options view, registers the ad for clicks, and then makes the result the parent's only child.
 * All the work happens in the constructor, so each construction inflates a fresh layout.
 */
package app.ads.view;

import app.ads.ViewIds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;

import java.util.ArrayList;
import java.util.List;

public class FacebookNativeAdPopulator {
	public FacebookNativeAdPopulator(ViewGroup parent, @LayoutRes int layout, NativeAd nativeAd) {
		// Detaches the ad from any views it was registered on before, because it is registered
		// again on the new layout below.
		nativeAd.unregisterView();

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// The layout's root must be a NativeAdLayout or this cast throws. Inflating with no root
		// leaves the layout params to be set when addView runs below.
		NativeAdLayout nativeAdLayout = (NativeAdLayout) inflater.inflate(layout, null, false);
		View adView = nativeAdLayout.findViewById(ViewIds.ad_unit);

		ViewGroup adChoicesContainer = adView.findViewById(ViewIds.ad_choices_container);

		AdOptionsView adOptionsView = new AdOptionsView(parent.getContext(), nativeAd, nativeAdLayout);
		// Clears the container first so that it holds only the one options view.
		adChoicesContainer.removeAllViews();
		adChoicesContainer.addView(adOptionsView, 0);

		AdIconView nativeAdIcon = adView.findViewById(ViewIds.ad_icon);
		TextView nativeAdTitle = adView.findViewById(ViewIds.ad_title);
		MediaView nativeAdMedia = adView.findViewById(ViewIds.ad_media);
		TextView nativeAdSocialContext = adView.findViewById(ViewIds.ad_social_context);
		TextView nativeAdBody = adView.findViewById(ViewIds.ad_body);
		TextView sponsoredLabel = adView.findViewById(ViewIds.ad_sponsored_label);
		Button nativeAdCallToAction = adView.findViewById(ViewIds.ad_cta);

		// Set the Text.
		List<View> clickableViews = new ArrayList<>();
		// Each asset view is optional and is skipped when the layout lacks it. Only the title and
		// the call-to-action button join clickableViews.
		if (nativeAdTitle != null) {
			nativeAdTitle.setText(nativeAd.getAdvertiserName());
			clickableViews.add(nativeAdTitle);
		}

		if (nativeAdBody != null) {
			nativeAdBody.setText(nativeAd.getAdBodyText());
		}

		if (nativeAdSocialContext != null) {
			nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
		}

		if (nativeAdCallToAction != null) {
			// INVISIBLE keeps the button's space in the layout when the ad has no call to action,
			// and the text is still set.
			nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
			nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
			clickableViews.add(nativeAdCallToAction);
		}

		if (sponsoredLabel != null) {
			sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
		}

		// Register the Title and CTA button to listen for clicks.
		nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);

		parent.removeAllViews();
		parent.addView(nativeAdLayout);
	}
}
