/*
 * Exercises the ad schedule, interstitial ads, banner, exit prompt and drawer links, all through
 * the AudioSelector screen under Robolectric. setUp registers MediaStoreProvider, mounts storage
 * and grants both storage permissions, so every screen started here loads without an error dialog
 * or a permission request. A test changes the schedule by writing a new AdsConfig into the
 * AdSettings singleton before it starts a screen. Results reported by showInterstitialAd collect
 * in order in the shared results list. InterstitialAd.failLoads is a static switch that forces the
 * fallback path, and tearDown clears it.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.moreapps.model.AdsConfig;
import app.stub.MediaStoreProvider;

import com.google.android.gms.ads.InterstitialAd;
import com.ralroza.voicechanger.MainApplication;
import com.ralroza.voicechanger.R;
import com.ralroza.voicechanger.activity.AudioSelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String STORE = "https://play.google.com/store/apps/";
    private Application app;
    /**
     * Each boolean passed to a showInterstitialAd callback, in call order; comparing its toString
     * checks both how many reports arrived and what each one said.
     */
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With MediaStoreProvider answering the media authority, the screen's media queries have a
        // provider to run against.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // The flag is static, so without this reset a fallback test would make loads fail in every
        // later test run in the same process.
        InterstitialAd.failLoads = false;
    }

    private static ActivityController<AudioSelector> start() {
        // setup takes the activity through create, start, post-create, resume and visible, so
        // callers get a fully shown screen.
        return Robolectric.buildActivity(AudioSelector.class).setup();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that becomes due;
        // idle(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String url(AudioSelector a) {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so two
        // calls in a row read two different launches.
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    private void schedule(String ads, String moreApps) {
        // Replaces the whole config on the singleton; the third date is left null, and a null date
        // counts as passed.
        AdSettings.getInstance(app).config = new AdsConfig(ads, moreApps, null);
    }

    /**
     * Depth-first search that returns true if the view, or any descendant, is a TextView whose
     * text equals text exactly; for a view that is not a group, the loop condition makes the loop
     * run zero times.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) {
            if (hasText(((ViewGroup) view).getChildAt(c), text)) return true;
        }
        return false;
    }

    /**
     * Makes the package manager resolve intent to an activity of another package, labelled name;
     * that label is what a share sheet row shows and what drawerSharesTheApp checks.
     */
    private void resolve(Intent intent, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "com.example.other." + name;
        info.activityInfo.applicationInfo = app.getApplicationInfo();
        info.nonLocalizedLabel = name;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void applicationReadsTheShippedSchedule() {
        // The tests read AdSettings.instance directly, so MainApplication must have created it
        // with the shipped schedule during startup.
        assertTrue(app instanceof MainApplication);
        assertTrue(AdSettings.instance.isAdsEnabled());
        assertTrue(AdSettings.instance.config.isDatePassed(AdSettings.instance.config.dateShowMoreApps));
        assertEquals(8, AdSettings.instance.moreApps.size());
        assertEquals("com.example.sample.one", AdSettings.instance.moreApps.get(0).getPackageName());
    }

    @Test
    public void datesPastFutureMissingOrUnparsable() {
        // One date already past, one still ahead and one that cannot be parsed; an unparsable date
        // counts as passed, as a null one does.
        AdsConfig config = new AdsConfig("01012020", "31122999", "never");
        assertTrue(config.isAdsDatePassed());
        assertFalse(config.isDatePassed(config.dateShowMoreApps));
        assertTrue(config.isDatePassed(config.dateShowOther));
        assertTrue(config.isDatePassed(null));
    }

    @Test
    public void beforeTheirDatesNoAdsAndNoPrompt() {
        schedule("31122999", "31122999");
        // show_rate false is the state left after rating. With it set, only the schedule decides
        // what a back press shows, and with both dates ahead it shows nothing and the screen
        // finishes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_rate", false).apply();
        AudioSelector a = start().get();
        // The callback runs even when no ad is shown, and it reports false.
        a.showInterstitialAd(results::add);
        assertEquals("[false]", results.toString());
        // Before the ads date, the exit ad is never loaded.
        assertFalse(a.moreAppsDialog.adLoader.isAdAvailable());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void bannerFollowsTheActivity() {
        ActivityController<AudioSelector> c = start();
        com.ralroza.firebase.ads.BannerAds banner = c.get().bannerAds;
        // The banner is paused and resumed with the activity, and destroyed only when the activity
        // is destroyed.
        c.pause();
        assertTrue(banner.paused);
        c.resume();
        assertFalse(banner.paused);
        c.pause().stop().destroy();
        assertTrue(banner.destroyed);
    }

    @Test
    public void interstitialAtMostOncePerIntervalAndAlwaysReports() {
        AudioSelector a = start().get();
        // The first request shows an ad and starts the interval; the immediate second request is
        // refused but still reports false.
        a.showInterstitialAd(results::add);
        a.showInterstitialAd(results::add);
        // The interval has passed once the last show lies that far back; the next ad has loaded.
        a.interstitialAdManager.lastShownTime -= AdSettings.getInterstitialInterval(app);
        idle(0);
        a.showInterstitialAd(results::add);
        assertEquals("[true, false, true]", results.toString());
    }

    @Test
    public void interstitialFallsBackToFacebook() {
        InterstitialAd.failLoads = true;
        // With these loads failing, the other network's interstitial is shown, and the callback
        // still reports true.
        start().get().showInterstitialAd(results::add);
        assertEquals("[true]", results.toString());
    }

    /** The first back press starts the shared ad load and closes; the next screen can show it. */
    private Dialog exitDialog() {
        AudioSelector first = start().get();
        first.onBackPressed();
        assertTrue(first.isFinishing());
        // The ad started by the first screen's back press is now available to this second
        // instance, so its back press opens the exit dialog instead of finishing.
        AudioSelector a = start().get();
        a.onBackPressed();
        assertFalse(a.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button yes = dialog.findViewById(ViewIds.btn_yes);
        // Checks the yes button's text colour as an exact ARGB value.
        assertEquals(0xFFFDAF62, yes.getCurrentTextColor());
        yes.performClick();
        assertTrue(a.isFinishing());
        return dialog;
    }

    @Test
    public void exitAdShowsTheNativeAdAndYesCloses() {
        // The label inside fl_native_ads shows which network filled the exit ad.
        assertTrue(hasText(exitDialog().findViewById(ViewIds.fl_native_ads), "Test ad"));
    }

    @Test
    public void exitAdFallsBackToFacebook() {
        InterstitialAd.failLoads = true;
        assertTrue(hasText(exitDialog().findViewById(ViewIds.fl_native_ads), "Facebook test ad"));
    }

    private static RecyclerView shownApps(AudioSelector a) {
        // This back press opens the more-apps prompt, which locks the screen to portrait while it
        // is open. The prompt appears only after a delay, hence the one-second idle.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView list = dialog.findViewById(ViewIds.recycler_view);
        // A RecyclerView creates no child rows until it is measured and laid out, so the list gets
        // a 480 px width before callers read its children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    @Config(qualifiers = "land")
    public void afterRateAppThePromptShowsAtMostSixApps() {
        // Ads stay off and the more-apps date has passed, so the prompt on back press lists apps.
        schedule("31122999", "01012020");
        AudioSelector first = start().get();
        // Rating on the first screen opens the store page and sets show_rate false; the second
        // screen reads that state.
        first.findViewById(R.id.nav_rate_app).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), url(first));
        AudioSelector a = start().get();
        RecyclerView list = shownApps(a);
        // The shipped list holds eight apps, but the prompt shows at most six.
        assertEquals(6, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        // Tapping an app opens that app's store page.
        assertTrue(url(a).startsWith("market://details?id=com.example.sample."));
        // No dismisses the prompt without finishing the screen, and it restores the landscape
        // request.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.btn_no).performClick();
        idle(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // The prompt can be opened again after it has been dismissed.
        assertEquals(6, shownApps(a).getAdapter().getItemCount());
        ShadowDialog.getLatestDialog().findViewById(ViewIds.btn_yes).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void drawerSharesTheApp() {
        // Only one activity answers plain-text sends, so it becomes the first row of the share
        // sheet.
        resolve(new Intent(Intent.ACTION_SEND).setType("text/plain"), "Sender");
        AudioSelector a = start().get();
        a.findViewById(R.id.nav_share_app).performClick();
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_items);
        assertEquals("Sender", ((TextView) rows.getChildAt(0)).getText().toString());
        rows.getChildAt(0).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("com.example.other.Sender", sent.getComponent().getClassName());
        // The shared text ends with this app's web store page.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE + "details?id=" + app.getPackageName()));
    }

    @Test
    public void drawerLinksFallBackToTheWeb() {
        String[] pages = {STORE + "details?id=" + app.getPackageName(), STORE + "dev?id=0000000000000000000", "https://privacy.example/policy/"};
        for (String page : pages) resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), "Browser");
        // With checkActivities(true), starting an intent that nothing resolves fails, so only the
        // three web pages registered above can open. Each drawer item must reach its page by
        // falling back to the web.
        shadowOf(app).checkActivities(true);
        AudioSelector a = start().get();
        int[] items = {R.id.nav_rate_app, R.id.nav_more_apps, R.id.nav_privacy_policy};
        for (int n = 0; n < 3; n++) {
            a.findViewById(items[n]).performClick();
            assertEquals(pages[n], url(a));
        }
        // Opening the rate page also sets show_rate to false, which turns off the later rate
        // prompt.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_rate", true));
    }
}
