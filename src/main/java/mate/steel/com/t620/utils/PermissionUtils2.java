/*
 * Checks runtime permissions and requests only those not yet granted. getDeniedPermissions filters
 * the input down to the ungranted ones; hasPermissions and requestPermissions both build on it,
 * and verifyGrantResults checks the results array a permission callback receives.
 */
package mate.steel.com.t620.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

@SuppressWarnings("all")
public class PermissionUtils2 {

    private static String[] getDeniedPermissions(Context context, String permissions[]) {
        ArrayList permissionsList = new ArrayList();
        int permissionState;
        for (int count = 0; count < permissions.length; count++) {
            permissionState = ContextCompat.checkSelfPermission(context, permissions[count]);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permissions[count]);
            }
        }
        return (String[]) permissionsList.toArray(new String[permissionsList.size()]);
    }

    public static boolean hasPermissions(final Context context, String permissions[]) {
        String deniedPermissions[] = getDeniedPermissions(context, permissions);
        // An empty input array counts as all granted.
        return deniedPermissions.length <= 0;
    }

    public static boolean verifyGrantResults(int[] grantResults) {
        // An empty results array returns false, so an interrupted request is not treated as
        // granted; otherwise every entry must be granted.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean requestPermissions(Activity activity, String permissions[], int requestCode) {
        String deniedPermissions[] = getDeniedPermissions(activity, permissions);
        // Returns true at once when everything is granted; otherwise it asks only for the missing
        // ones and returns false, leaving the outcome to the activity's permission callback with
        // this requestCode.
        if (deniedPermissions.length > 0) {
            ActivityCompat.requestPermissions(activity, deniedPermissions, requestCode);
            return false;
        } else {
            return true;
        }
    }
}
