/*
 * Checks whether this process already holds the given permissions. It keeps the application
 * context so that holding it does not keep an activity alive.
 */
package cn.org.bjca.sdk.core.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * 权限检测: the phone state (signet's device info) and the camera (signet's QR scan, photos).
 */
public class PermissionChecker {
    public static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA};
    /**
     * This is the same array object, so a change made through either name shows in both.
     */
    public static final String[] PERMISSIONS = REQUIRED_PERMISSIONS;

    private final Context context;

    public PermissionChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns true at the first permission not granted, so an empty argument list gives false.
     * Pass REQUIRED_PERMISSIONS to check both phone state and camera.
     */
    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
