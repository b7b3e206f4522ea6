/*
 * Runs a runtime permission check for one screen: checkPermissions either starts loading at once
 * or asks the system. The activity must then forward onRequestPermissionsResult, or
 * onActivityResult, to handlePermissionResult, which checks the same permissions again. The
 * listener and the permissions from the last checkPermissions call are kept as shared state for
 * that second step.
 */
package app.core.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for runtime permissions and tells the listener the outcome once the activity forwards the
 * results.
 */
public class PermissionHelper {
    /**
     * Results carrying any other request code are ignored by handlePermissionResult.
     */
    public static final int REQUEST_CODE = 7;

    private final Activity activity;
    private boolean required;
    private PermissionListener listener;
    private String[] permissions;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * When true, a denied permission cancels the screen; otherwise loading goes on without it.
     */
    public void setRequired(boolean required) {
        this.required = required;
    }

    public void checkPermissions(PermissionListener listener, String... permissions) {
        this.listener = listener;
        this.permissions = permissions;
        if (isGranted()) {
            listener.startLoading();
        } else {
            // The outcome arrives later through the activity's result callback, not here.
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
        }
    }

    /**
     * A screen started for a result with REQUEST_CODE returns here; the permissions are checked
     * again as after a request.
     */
    public void handleActivityResult(int requestCode) {
        handlePermissionResult(requestCode);
    }

    public void handlePermissionResult(int requestCode) {
        // Before any checkPermissions call the listener is null, so a stray result does nothing;
        // permissions is set together with the listener, so isGranted below never sees it null.
        if (requestCode != REQUEST_CODE || listener == null) return;
        // A screen that is not required starts loading even when the permissions were denied.
        if (isGranted() || !required) {
            listener.startLoading();
        } else {
            listener.onCancel();
        }
    }

    private boolean isGranted() {
        // A single denied permission is enough to fail the check; an empty array counts as
        // granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
