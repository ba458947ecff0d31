/*
 * A screen with no layout that only runs a runtime permission request. A caller starts it for a
 * result with the permission names as an extra, it asks the system, and it finishes with the
 * outcome.
 */
package cn.org.bjca.sdk.core.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 权限申请页: asks for the permissions and answers RESULT_OK when all are granted, 1 otherwise.
 */
public class PermissionActivity extends Activity {
    private static final String EXTRA_PERMISSIONS = "permissions";

    /**
     * The names travel as a String[] extra, and the caller's requestCode comes back in its
     * onActivityResult.
     */
    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        activity.startActivityForResult(new Intent(activity, PermissionActivity.class)
                .putExtra(EXTRA_PERMISSIONS, permissions), requestCode);
    }

    public static void startForResult(Activity activity, int requestCode, String... permissions) {
        requestPermissions(activity, requestCode, permissions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starting from length > 0 makes an empty result array, which Android returns when the
        // request is interrupted, count as a denial.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // For example, results {GRANTED, DENIED} leave granted false, so the caller gets
            // result code 1.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        setResult(granted ? RESULT_OK : 1);
        finish();
    }
}
