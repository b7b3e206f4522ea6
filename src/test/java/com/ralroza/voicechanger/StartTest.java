/*
 * Starts the app the way a launcher would, by resolving the manifest's MAIN/LAUNCHER activity
 * instead of naming a class. The stub media provider is installed and storage is mounted first.
 * The test then checks the storage permission gate: the pager has no adapter until the permission
 * result comes back granted. After that, the four tabs appear in order.
 */
package com.ralroza.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.stub.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The manifest's launcher starts, asks for storage, and once the user allows it shows the four tabs. */
    @Test
    public void launcherAsksForStorageThenShowsFourTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the manifest's application class, so this checks that the manifest
        // names MainApplication.
        assertTrue(app instanceof MainApplication);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resolving through the package manager checks that some activity really has the launcher
        // intent filter.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Before the permission is answered, nothing fills the pager.
        assertNull(pager.getAdapter());

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains("android.permission.READ_EXTERNAL_STORAGE"));
        // The grant is recorded before the callback so that any permission check inside it also
        // passes.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED for every requested
        // permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // Runs whatever the callback posted to the main looper before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertEquals(4, pager.getAdapter().getCount());
        // The first child of the tabs view is taken as the strip that holds one TextView per tab,
        // in order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        String[] titles = new String[strip.getChildCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = ((TextView) strip.getChildAt(i)).getText().toString();
        assertEquals(Arrays.asList("Music", "Ringtone", "Alarm", "Edited"), Arrays.asList(titles));
    }
}
