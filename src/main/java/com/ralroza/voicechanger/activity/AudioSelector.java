/*
 * Main screen: it asks for storage permissions, checks the storage state, and only then builds
 * four audio-list tabs in a ViewPager with a navigation drawer. PermissionHelper calls back into
 * startLoading once the permissions are granted, or into onCancel, which closes the screen.
 * startLoading either shows a dialog that finishes the activity or calls setupViewPager. The
 * drawer entries jump to tabs by index or open outside pages. Back first tries an exit ad, then a
 * more-apps dialog, whose presence depends on the "show_rate" preference.
 */
package com.ralroza.voicechanger.activity;

import app.moreapps.ui.MoreAppsDialog;
import app.audiolist.AudioListFragment;
import app.core.exit.ExitAd;
import app.core.permission.PermissionHelper;
import app.core.permission.PermissionListener;
import app.core.sheet.ActionSheet;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ralroza.voicechanger.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen with one audio-list tab per type. The tabs are built only after startLoading finds
 * storage mounted.
 */
public class AudioSelector extends BaseActivity implements ViewPager.OnPageChangeListener, PermissionListener, View.OnClickListener {
    public DrawerLayout drawerLayout;
    public CoordinatorLayout coordinatorLayout;
    public ExtendedFloatingActionButton fab;
    public ViewPager viewPager;
    public SmartTabLayout tabLayout;
    /**
     * Set in onCreateOptionsMenu; stays null until the menu is inflated, which is why
     * onPageSelected checks it.
     */
    public MenuItem searchItem;
    /**
     * Null until setupViewPager runs, which happens only when storage is mounted.
     */
    public TabsAdapter pagerAdapter;
    public PermissionHelper permissionHelper;
    /**
     * Stays null while the "show_rate" preference is true, which makes showMoreAppsDialog return
     * false.
     */
    public MoreAppsDialog moreAppsDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_selector);
        // Runs before the view lookups. It touches only preferences and the moreAppsDialog field.
        setupMoreAppsDialog();
        drawerLayout = findViewById(R.id.drawer_layout);
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        fab = findViewById(R.id.fab_picker);
        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tabs);

        // The picker button opens VoiceChanger in its "pick_file" mode.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceChanger.start(AudioSelector.this, "pick_file");
            }
        });
        // Every drawer entry goes through this activity's onClick(View), which switches on the
        // view id.
        findViewById(R.id.nav_music).setOnClickListener(this);
        findViewById(R.id.nav_ringtone).setOnClickListener(this);
        findViewById(R.id.nav_alarm).setOnClickListener(this);
        findViewById(R.id.nav_edited).setOnClickListener(this);
        findViewById(R.id.nav_privacy_policy).setOnClickListener(this);
        findViewById(R.id.nav_rate_app).setOnClickListener(this);
        findViewById(R.id.nav_more_apps).setOnClickListener(this);
        findViewById(R.id.nav_share_app).setOnClickListener(this);

        // Marked as required: declining goes to onCancel, which finishes the activity.
        permissionHelper = new PermissionHelper(this);
        permissionHelper.setRequired(true);
        // The tabs are not built here. They are built from startLoading, the PermissionListener
        // method.
        permissionHelper.checkPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Replaces the base version so no home-as-up arrow is set; the drawer toggle built in
     * setupViewPager supplies the navigation icon.
     */
    @Override
    public void setupToolbar() {
        setSupportActionBar(toolbar);
    }

    public final void setupMoreAppsDialog() {
        // Only prepared once the user has left the rate entry behind
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_rate", true)) {
            return;
        }
        // The null check keeps repeated calls from creating a second dialog.
        if (moreAppsDialog == null) {
            moreAppsDialog = new MoreAppsDialog(this);
            moreAppsDialog.setMoreAppsEnabled(false);
        }
    }

    /**
     * Forwarded so the permission helper can react when the user returns from the system settings
     * screen it may open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        permissionHelper.handleActivityResult(requestCode);
    }

    /**
     * Forwarded so the helper can call startLoading or onCancel depending on the grant result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.handlePermissionResult(requestCode);
    }

    /**
     * States are tested in order: read-only, then shared, then anything other than mounted; each
     * shows an error dialog that closes the activity. Only a fully mounted state builds the tabs.
     */
    @Override
    public void startLoading() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showErrorDialog(R.string.sdcard_readonly);
        } else if (state.equals(Environment.MEDIA_SHARED)) {
            showErrorDialog(R.string.sdcard_shared);
        } else if (!state.equals(Environment.MEDIA_MOUNTED)) {
            showErrorDialog(R.string.no_sdcard);
        } else {
            setupViewPager();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Each tab index equals the type number handed to AudioListFragment (0 music, 1 ringtone, 2
     * alarm, 3 edited); the drawer handlers in onClick depend on this. The off-screen limit of
     * count - 1 (3 for four tabs) keeps every tab's fragment alive while swiping.
     */
    public final void setupViewPager() {
        pagerAdapter = new TabsAdapter();
        pagerAdapter.addTab(AudioListFragment.newInstance(0), R.string.type_music);
        pagerAdapter.addTab(AudioListFragment.newInstance(1), R.string.type_ringtone);
        pagerAdapter.addTab(AudioListFragment.newInstance(2), R.string.type_alarm);
        pagerAdapter.addTab(AudioListFragment.newInstance(3), R.string.type_edited);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        viewPager.addOnPageChangeListener(this);
        tabLayout.setViewPager(viewPager);
        setTitle(pagerAdapter.getPageTitle(viewPager.getCurrentItem()));

        // Built here rather than in onCreate, so the drawer toggle exists only after the tabs are
        // set up.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Collapses an open search view so a query typed on one tab is not left expanded when another
     * tab is shown.
     */
    @Override
    public void onPageSelected(int position) {
        setTitle(pagerAdapter.getPageTitle(position));
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_selector, menu);
        searchItem = menu.findItem(R.id.action_search);
        return true;
    }

    /**
     * The drawer is closed for every entry, including the ones that leave the app. Tab entries
     * switch only when the target differs from the current tab.
     */
    @Override
    public void onClick(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (v.getId()) {
            case R.id.nav_music:
                if (viewPager.getCurrentItem() != 0)
                    viewPager.setCurrentItem(0);
                break;
            case R.id.nav_ringtone:
                if (viewPager.getCurrentItem() != 1)
                    viewPager.setCurrentItem(1);
                break;
            case R.id.nav_alarm:
                if (viewPager.getCurrentItem() != 2)
                    viewPager.setCurrentItem(2);
                break;
            case R.id.nav_edited:
                if (viewPager.getCurrentItem() != 3)
                    viewPager.setCurrentItem(3);
                break;
            // Sharing goes through the app's action sheet built from a plain-text send intent
            // carrying the store link.
            case R.id.nav_share_app:
                ActionSheet.fromIntent(this, new Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                        .putExtra(Intent.EXTRA_TEXT, "Hey check out my app at: https://play.google.com/store/apps/details?id=" + getPackageName())
                        .setType("text/plain")).show();
                break;
            // The store app URI is tried first; if starting it throws, the web page is tried, and
            // a second failure is only logged.
            case R.id.nav_rate_app:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (Exception ignored) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Stored even if both attempts failed. From then on setupMoreAppsDialog prepares
                // the dialog on each create.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_rate", false).apply();
                break;
            // Uses the same two-step fallback as the rate entry but leaves the "show_rate"
            // preference untouched.
            case R.id.nav_more_apps:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=0000000000000000000")));
                } catch (Exception ignored) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Only one attempt is made here; if no app handles the link the exception is logged
            // and nothing else happens.
            case R.id.nav_privacy_policy:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy/")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is consumed when the exit ad or the more-apps dialog is shown. Otherwise the
        // activity closes as usual.
        if (showExitAdIfReady() || showMoreAppsDialog()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The dialog's ads are released before the base class tears down its own ad objects.
     */
    @Override
    public void onDestroy() {
        if (moreAppsDialog != null) {
            moreAppsDialog.destroyAds();
        }
        super.onDestroy();
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    public ExtendedFloatingActionButton getFab() {
        return fab;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Returns false when the dialog was never prepared, letting back close the activity normally.
     */
    public final boolean showMoreAppsDialog() {
        return moreAppsDialog != null && moreAppsDialog.show();
    }

    /**
     * A new ExitAd is built on each back press; the result reports whether an ad was actually
     * shown.
     */
    public final boolean showExitAdIfReady() {
        ExitAd exitAd = new ExitAd(this);
        exitAd.setColor(0xFFFDAF62);
        return exitAd.showIfReady();
    }

    /**
     * Not cancelable and with only one button, so the sole way out is OK, which finishes the
     * activity.
     */
    public final void showErrorDialog(int messageRes) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.alert_title_failure))
                .setMessage(messageRes)
                .setPositiveButton(R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        }).setCancelable(false).show();
    }

    /**
     * Inner class so it can reach the activity's fragment manager and getString. Fragments and
     * titles are kept in two parallel lists, where index i of each describes tab i.
     */
    public class TabsAdapter extends FragmentPagerAdapter {
        public List<Fragment> fragments = new ArrayList<>();
        public List<String> titles = new ArrayList<>();

        public TabsAdapter() {
            super(getSupportFragmentManager());
        }

        /**
         * The title is resolved from its resource at the moment the tab is added.
         */
        public void addTab(Fragment fragment, @StringRes int titleResId) {
            addTabWithTitle(fragment, getString(titleResId));
        }

        public void addTabWithTitle(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        /**
         * Returns the stored instance rather than building a new one, so each tab keeps the
         * fragment created in setupViewPager.
         */
        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
