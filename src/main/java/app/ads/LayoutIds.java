/*
 * Copies the app's generated layout ids into constants, so code in app.ads reaches these layouts
 * through its own package and not through the app's R class.
 */
package app.ads;

import com.ralroza.voicechanger.R;

/** The layouts of the ad and more-apps views. */
public final class LayoutIds {
	public static final int dialog_more_apps = R.layout.dialog_more_apps;
	public static final int dialog_native_ads = R.layout.dialog_native_ads;
	public static final int admob_native_ad_view = R.layout.admob_native_ad_view;
	public static final int fb_native_ad_view = R.layout.fb_native_ad_view;
	public static final int item_more_app = R.layout.item_more_app;
}
