/*
 * Returns an identifier for the device: the IMEI from TelephonyManager when phone-state permission
 * is granted and it can be read, otherwise ANDROID_ID, and an empty string when both are missing.
 */
package mate.steel.com.t620.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceUtils2 {

    /**
     * 设备标识：有电话权限时取IMEI，取不到时用ANDROID_ID
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getImei(Context context) {
        String imei = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getSystemService may give null here; the IMEI then stays null and the fallback
                // applies.
                if (telephonyManager != null) {
                    imei = telephonyManager.getDeviceId();
                }
            } catch (Exception e) {
                // 新系统不允许普通应用读取IMEI
                e.printStackTrace();
            }
        }
        // An empty IMEI counts as missing, just like null.
        if (TextUtils.isEmpty(imei)) {
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return imei == null ? "" : imei;
    }
}
