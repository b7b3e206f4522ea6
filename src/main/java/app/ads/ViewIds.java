/*
 * Copies the app's generated view ids into constants for the ad and more-apps layouts, so code in
 * app.ads looks views up through its own package. The groups follow the layouts that hold them:
 * the more-apps and exit dialog views first, then the views that fill a native ad. Each field
 * holds the same value as the matching R.id entry, so an id renamed in a layout must be renamed
 * here as well.
 */
package app.ads;

import com.ralroza.voicechanger.R;

/** The view ids the ad and more-apps views look up. */
public final class ViewIds {
	// dialog_more_apps, dialog_native_ads, item_more_app
	public static final int ma_background = R.id.ma_background;
	public static final int iv_gift = R.id.iv_gift;
	public static final int recycler_view = R.id.recycler_view;
	public static final int btn_yes = R.id.btn_yes;
	public static final int btn_no = R.id.btn_no;
	public static final int tv_confirm_exit = R.id.tv_confirm_exit;
	public static final int fl_native_ads = R.id.fl_native_ads;
	public static final int ma_app_icon = R.id.ma_app_icon;
	public static final int ma_app_name = R.id.ma_app_name;
	// admob_native_ad_view, fb_native_ad_view
	public static final int ad_unit = R.id.ad_unit;
	public static final int ad_choices_container = R.id.ad_choices_container;
	public static final int ad_icon = R.id.ad_icon;
	public static final int ad_title = R.id.ad_title;
	public static final int ad_media = R.id.ad_media;
	public static final int ad_social_context = R.id.ad_social_context;
	public static final int ad_body = R.id.ad_body;
	public static final int ad_sponsored_label = R.id.ad_sponsored_label;
	public static final int ad_cta = R.id.ad_cta;
	public static final int ad_header_line = R.id.ad_header_line;
	public static final int ad_stars = R.id.ad_stars;
	public static final int ad_price = R.id.ad_price;
	public static final int ad_store = R.id.ad_store;
	public static final int ad_advertiser = R.id.ad_advertiser;
	public static final int ad_media_view = R.id.ad_media_view;
}
