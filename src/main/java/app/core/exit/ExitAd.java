/*
 * Decides on a back press whether to show an exit dialog, and builds it from MoreAppsDialog with
 * the more-apps part turned off. The static NativeAdManager outlives each ExitAd, which ties the
 * ad's lifetime to the application and not to one activity. Callers construct ExitAd, may set a
 * color, then call showIfReady from the back handler.
 */
package app.core.exit;

import app.ads.AdSettings;
import app.ads.view.NativeAdManager;
import app.moreapps.model.MoreApp;
import app.moreapps.ui.MoreAppsDialog;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/**
 * The exit dialog with a native ad. One NativeAdManager is kept for the application, so an ad
 * loaded after an earlier back press is ready for a later one.
 */
public class ExitAd {
    public static NativeAdManager adManager;
    public final Activity activity;
    public Integer color;

    public ExitAd(Activity activity) {
        this.activity = activity;
        Context app = activity.getApplicationContext();
        // The shared manager is rebuilt only when none exists yet or when it was made for a
        // different application context.
        if (adManager == null || adManager.context != app) {
            adManager = new NativeAdManager(app);
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Shows the exit dialog when ads are on and an ad is ready; its yes finishes the activity.
     *
     * @return true if shown, false if the back press should go on.
     */
    public boolean showIfReady() {
        // Ads that are turned off, or no ad loaded yet, leave the back press to the caller.
        if (!AdSettings.getInstance(activity).isAdsEnabled() || !adManager.isAdAvailable()) {
            return false;
        }
        // An empty list leaves the dialog with no app rows.
        MoreAppsDialog dialog = new MoreAppsDialog(activity, new ArrayList<MoreApp>());
        // The dialog's own loader is dropped for the shared one that holds the ready ad.
        dialog.adLoader.destroy();
        dialog.adLoader = adManager;
        dialog.setMoreAppsEnabled(false);
        // A null color, when setColor was never called, is passed on as null.
        dialog.buttonTextColor = color;
        dialog.buildNativeAdsDialog();
        // A delay of zero shows the dialog at once.
        dialog.showWithDelay(0);
        return true;
    }
}
