/*
 * Builds and shows a dialog whose Yes button dismisses it and finishes the activity, while No
 * cancels it. The body is either the app list from MoreAppsAdapter or a loaded native ad. show()
 * checks AdSettings and the app list, forces portrait when in landscape, and builds the dialog
 * only once. It uses the native-ad layout if NativeAdManager reports an ad and the app list
 * otherwise, then shows it, waiting a second after a forced rotation. The styling fields are read
 * only while building, so they must be set before the first show(). Cancelling restores landscape
 * if it was forced. Row clicks go to the external listener when one is set, and otherwise
 * AdSettings opens the app.
 */
package app.moreapps.ui;

import app.ads.AdSettings;
import app.ads.DrawableIds;
import app.ads.LayoutIds;
import app.ads.ViewIds;
import app.ads.view.FacebookNativeAdPopulator;
import app.ads.view.NativeAdManager;
import app.ads.view.UnifiedNativeAdPopulator;
import app.moreapps.model.MoreApp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;
import java.util.Random;

/**
 * Render data in MoreApps dialog and custom it.
 * <p>
 * It need list of apps to render, need activity to render dialog-based activity.
 * Responsibility:
 * + init and close dialog
 * + custom dialog
 * </p>
 *
 * @see MoreAppsAdapter
 */
public class MoreAppsDialog implements View.OnClickListener, MoreAppsAdapter.OnItemClickListener {

    public final Activity activity;
    /**
     * This is null until the first show() builds it, and later shows reuse it.
     */
    public AlertDialog dialog;
    public MoreAppsAdapter adapter;
    /**
     * The handler is created on the first delayed show and bound to the calling thread's looper,
     * which is where the delayed dialog.show() then runs.
     */
    public Handler handler;
    public NativeAdManager adLoader;
    /**
     * When this is false, show() leaves giftIndex at its current value (-1 unless set directly),
     * so no gift drawables are swapped in.
     */
    public boolean moreAppsEnabled = true;
    /**
     * -1 means no gift theme. show() sets a value from 1 to 5 that picks the drawables ma_gift_N
     * and ma_button_N; for example, 3 gives ma_gift_3 and ma_button_3.
     */
    public int giftIndex = -1;
    /**
     * For these Integer overrides, null keeps the layout's default. The build methods apply them
     * after darkTheme and the gift theme, so a set override wins.
     */
    public Integer backgroundRes;
    public Integer giftImageRes;
    public Integer buttonBackgroundRes;
    public Integer buttonTextColor;
    public Integer titleTextColor;
    public boolean darkTheme;
    /**
     * When set, this replaces the default behaviour of opening the tapped app through AdSettings.
     */
    public MoreAppsAdapter.OnItemClickListener listener;

    public MoreAppsDialog(@NonNull Activity activity, @NonNull List<MoreApp> moreApps) {
        this.activity = activity;
        adLoader = new NativeAdManager(this.activity);
        // The dialog registers itself as the adapter's click listener, so row taps pass through
        // onItemClick.
        adapter = new MoreAppsAdapter(this.activity, moreApps, this);
    }

    public MoreAppsDialog(@NonNull Activity activity) {
        this(activity, AdSettings.getMoreApps(activity));
    }

    @Override
    public void onItemClick(MoreApp moreApp) {
        if (listener != null) {
            listener.onItemClick(moreApp);
        } else {
            AdSettings.openApp(activity, moreApp.getPackageName());
        }
    }

    /**
     * Styling runs in a fixed order: dark background, then the gift theme, then the explicit
     * overrides. For example, with giftIndex 3 and buttonBackgroundRes set, the buttons end up
     * with buttonBackgroundRes.
     */
    public final void buildMoreAppsDialog() {
        @SuppressLint("InflateParams")
        View dialogView = activity.getLayoutInflater().inflate(LayoutIds.dialog_more_apps, null, false);
        ConstraintLayout layout = dialogView.findViewById(ViewIds.ma_background);
        ImageView ivGift = dialogView.findViewById(ViewIds.iv_gift);
        RecyclerView recyclerView = dialogView.findViewById(ViewIds.recycler_view);
        Button btnYes = dialogView.findViewById(ViewIds.btn_yes);
        Button btnNo = dialogView.findViewById(ViewIds.btn_no);
        TextView tvConfirmExit = dialogView.findViewById(ViewIds.tv_confirm_exit);
        if (darkTheme) {
            layout.setBackgroundResource(DrawableIds.ma_dialog_bg_dark);
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);
        if (giftIndex != -1) {
            // Change Background Image & Button Background
            ivGift.setImageResource(activity.getResources()
                    .getIdentifier("ma_gift_" + giftIndex, "drawable", activity.getPackageName()));
            int buttonBg = activity.getResources()
                    .getIdentifier("ma_button_" + giftIndex, "drawable", activity.getPackageName());
            btnYes.setBackgroundResource(buttonBg);
            btnNo.setBackgroundResource(buttonBg);
        }
        if (backgroundRes != null) {
            layout.setBackgroundResource(backgroundRes);
        }
        if (giftImageRes != null) {
            ivGift.setImageResource(giftImageRes);
        }
        if (buttonBackgroundRes != null) {
            btnYes.setBackgroundResource(buttonBackgroundRes);
            btnNo.setBackgroundResource(buttonBackgroundRes);
        }
        if (buttonTextColor != null) {
            btnYes.setTextColor(buttonTextColor);
            btnNo.setTextColor(buttonTextColor);
        }
        if (titleTextColor != null) {
            tvConfirmExit.setTextColor(titleTextColor);
            // The title color also goes to the adapter before the list's rows are created, so the
            // rows inflated at show time use it.
            adapter.setTextColor(titleTextColor);
        }
        dialog = new MaterialAlertDialogBuilder(activity)
                .setView(dialogView)
                .create();
        // make dialog background transparent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The AdMob ad is preferred over the Facebook one. If neither is loaded, the method builds the
     * app-list dialog instead and returns early, discarding the layout inflated here. Only button
     * styling applies to this layout.
     */
    public final void buildNativeAdsDialog() {
        @SuppressLint("InflateParams")
        View dialogView = activity.getLayoutInflater().inflate(LayoutIds.dialog_native_ads, null, false);
        FrameLayout flNativeAds = dialogView.findViewById(ViewIds.fl_native_ads);
        Button btnYes = dialogView.findViewById(ViewIds.btn_yes);
        Button btnNo = dialogView.findViewById(ViewIds.btn_no);
        UnifiedNativeAd nativeAd = adLoader.getAdmobNativeAd();
        if (nativeAd != null) {
            // The populator is created for its effect of filling flNativeAds, and the instance is
            // not kept.
            new UnifiedNativeAdPopulator(flNativeAds, LayoutIds.admob_native_ad_view, nativeAd);
        } else {
            com.facebook.ads.NativeAd fbNativeAd = adLoader.getFacebookNativeAd();
            if (fbNativeAd != null) {
                new FacebookNativeAdPopulator(flNativeAds, LayoutIds.fb_native_ad_view, fbNativeAd);
            } else {
                buildMoreAppsDialog();
                return;
            }
        }
        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);
        if (giftIndex != -1) {
            // Change Button Background
            int buttonBg = activity.getResources()
                    .getIdentifier("ma_button_" + giftIndex, "drawable", activity.getPackageName());
            btnYes.setBackgroundResource(buttonBg);
            btnNo.setBackgroundResource(buttonBg);
        }
        if (buttonBackgroundRes != null) {
            btnYes.setBackgroundResource(buttonBackgroundRes);
            btnNo.setBackgroundResource(buttonBackgroundRes);
        }
        if (buttonTextColor != null) {
            btnYes.setTextColor(buttonTextColor);
            btnNo.setTextColor(buttonTextColor);
        }
        dialog = new MaterialAlertDialogBuilder(activity)
                .setView(dialogView)
                .create();
    }

    /**
     * Cancelling fires the OnCancelListener set in show(), which dismissing does not; onClick
     * relies on this difference.
     */
    public void cancelDialog() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * The dialog never calls this itself, so its owner must release the ad loader.
     */
    public void destroyAds() {
        adLoader.destroy();
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The flag takes effect only before the first show(), because giftIndex is chosen only while
     * dialog is still null.
     */
    public void setMoreAppsEnabled(boolean enabled) {
        this.moreAppsEnabled = enabled;
    }

    /**
     * Show MoreApps Dialog.
     *
     * @return true if shown, false if otherwise.
     */
    public boolean show() {
        // The method returns false without building anything when AdSettings disallows the dialog
        // or the full app list is empty.
        if (!AdSettings.canShowMoreApps(activity) || adapter.hasNoApps()) return false;
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (isLandscape) {
            // Portrait is restored to landscape only by the cancel listener below, not by Yes,
            // which finishes the activity.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (dialog == null) {
            // set giftIndex if gift is enabled
            if (moreAppsEnabled) {
                // nextInt(5) + 1 yields a value from 1 to 5; for example, 4 gives 5 and selects
                // ma_gift_5 and ma_button_5.
                giftIndex = (new Random()).nextInt(5) + 1;
            }
            // Ad availability is checked only here, so the kind of dialog built on the first show
            // stays for later shows.
            if (adLoader.isAdAvailable()) {
                buildNativeAdsDialog();
            } else {
                buildMoreAppsDialog();
            }
        } else if (dialog.isShowing()) {
            // If the dialog is already visible, the method reports success without touching the
            // listener or delaying.
            return true;
        }
        // The listener is reset on every show, so a landscape-restoring listener from an earlier
        // show is cleared when the dialog is later shown in portrait.
        DialogInterface.OnCancelListener onCancelListener = null;
        if (isLandscape) {
            onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // set back to landscape when exit is canceled
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            };
        }
        dialog.setOnCancelListener(onCancelListener);
        // When portrait was just forced, the show waits 1000 ms; otherwise it happens at once.
        showWithDelay(isLandscape ? 1000 : 0);
        return true;
    }

    /**
     * Nothing happens if the dialog is missing or already showing. Otherwise the app list is
     * reshuffled first, so each show can list a different six apps.
     */
    public final void showWithDelay(long delay) {
        if (dialog != null && !dialog.isShowing()) {
            adapter.refresh();
            if (delay == 0) {
                dialog.show();
            } else {
                if (handler == null) {
                    handler = new Handler();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                }, delay);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Any other clicked view, which here is btn_no, takes the cancel branch.
        if (v.getId() == ViewIds.btn_yes) {
            dismissDialog();
            activity.finish();
        } else {
            // cancel will trigger onCancel() event
            cancelDialog();
        }
    }
}
