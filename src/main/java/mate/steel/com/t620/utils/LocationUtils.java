/*
 * Returns the device's last known location without asking for a fresh fix. It needs fine or coarse
 * location permission, then tries the GPS, network and passive providers in that order, and
 * finally any other provider the manager lists, stopping at the first non-null result. The chosen
 * Location is marked with an isMyLastLocation extra. Each provider query has its own try block, so
 * an exception only moves the search on to the next source.
 */
package mate.steel.com.t620.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.blankj.utilcode.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LocationUtils {

    /**
     * Return the location.
     *
     * @return the location
     */
    public static Location getLocation() {
        LocationManager locationManager = (LocationManager) Utils.getApp().getSystemService(Context.LOCATION_SERVICE);
        return getLocationFrom(locationManager);
    }

    /**
     * Return the location.
     *
     * @param locationManager 位置服务Manager
     * @return the location
     */
    public static Location getLocationFrom(LocationManager locationManager) {
        if (locationManager == null) {
            return null;
        }
        int finePermissionState = ContextCompat.checkSelfPermission(Utils.getApp(), Manifest.permission.ACCESS_FINE_LOCATION);
        int coarsePermissionState = ContextCompat.checkSelfPermission(Utils.getApp(), Manifest.permission.ACCESS_COARSE_LOCATION);

        // Either permission is enough; with neither granted it returns null before any provider is
        // queried, which avoids the SecurityException getLastKnownLocation would throw.
        if (finePermissionState != PackageManager.PERMISSION_GRANTED && coarsePermissionState != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Location gpsLocation = null;
        try {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Location networkLocation = null;
        try {
            // Queried only when GPS has nothing, which keeps GPS first; the passive query below is
            // guarded the same way.
            if (gpsLocation == null) {
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Location passiveLocation = null;
        try {
            if (gpsLocation == null && networkLocation == null) {
                passiveLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Location otherLocation = null;
            if (gpsLocation == null && networkLocation == null && passiveLocation == null) {
                // Remaining providers are tried in list order, skipping the three already tried.
                List<String> providers = locationManager.getAllProviders();
                List<String> otherProviders = new ArrayList<>();
                for (String provider : providers) {
                    if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider)) {
                        continue;
                    }
                    if (LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(provider)) {
                        continue;
                    }
                    if (LocationManager.PASSIVE_PROVIDER.equalsIgnoreCase(provider)) {
                        continue;
                    }
                    otherProviders.add(provider);
                }
                for (String provider : otherProviders) {
                    // Stops at the first provider that returns a location.
                    if (otherLocation == null) {
                        try {
                            otherLocation = locationManager.getLastKnownLocation(provider);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }

            // Picks by the same priority: GPS, then network, then passive, then other; it is null
            // when every source came back empty.
            Location lastLocation = gpsLocation != null ? gpsLocation
                                                        : networkLocation != null ? networkLocation
                                                : passiveLocation != null ? passiveLocation
                                                        : otherLocation;
            if (lastLocation != null) {
                Bundle extras = lastLocation.getExtras();
                // getExtras can be null, so a new Bundle is attached before the flag is written;
                // the flag goes on the returned Location object itself.
                if (extras == null) {
                    extras = new Bundle();
                    lastLocation.setExtras(extras);
                }
                extras.putBoolean("isMyLastLocation", true);
            }
            return lastLocation;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also null when an exception escapes the fallback scan or the marking step.
        return null;
    }
}
