package app.core.permission;

/**
 * Told by PermissionHelper whether the screen may go on.
 */
public interface PermissionListener {
    /**
     * Every permission asked for is granted.
     */
    void startLoading();

    /**
     * A required permission was denied.
     */
    void onCancel();
}
