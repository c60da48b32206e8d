/*
 * Reads the last known position through the LocationManager taken at construction. isEnabled
 * reports whether a provider is on, and gps_or_network_exec copies a fix into Config, leaving the
 * old values in place when neither provider has one.
 */
package com.pelvania.analysis.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

final class LocationUtils {

    /**
     * May be null when the service is missing; isEnabled allows for that, but gps_or_network_exec
     * uses the field directly, so it must not be null there.
     */
    private LocationManager locationManager;

    public LocationUtils(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * GPS 或网络定位是否开启
     */
    public boolean isEnabled() {
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * 先取 GPS 的最后位置，没有时取网络定位的，存入 Config.LONGITUDE / Config.LATITUDE
     */
    @SuppressWarnings("MissingPermission")
    public void gps_or_network_exec() {
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            Config.LONGITUDE = location.getLongitude();
            Config.LATITUDE = location.getLatitude();
        }
    }
}
