/*
 * Checks a set of runtime permissions and starts the system request when any is missing; the
 * answer arrives later in the activity's permission result callback.
 */
package app.util;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import app.common.PermissionRequestCode;
import app.common.PermissionState;

public class PermissionHelper {
    public static PermissionState requestPermissions(Activity context, String[] permissions, PermissionRequestCode requestCode ){
        boolean permissionsNeeded = false;
        for (int i = 0; i < permissions.length; i++) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, permissions[i]);
            // 0 is PERMISSION_GRANTED; one missing permission is enough to request the whole array
            // again.
            if (permissionCheck != 0) {
                permissionsNeeded = true;
                break;
            }
        }

        if (permissionsNeeded) {
            // The enum ordinal is the request code, so reordering PermissionRequestCode changes
            // the codes the result handler sees.
            ActivityCompat.requestPermissions(context, permissions, requestCode.ordinal());
            return PermissionState.ASK_FOR_PERMISSION;
        }
        return PermissionState.PERMISSION_GRANTED;
    }
}
