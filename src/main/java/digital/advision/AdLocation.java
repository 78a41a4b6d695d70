/*
 * Listens for GPS and network position fixes and passes them to native code. The constructor
 * registers this listener with each provider that is enabled and whose permission is granted.
 * Every fix is kept in the fields and written to SharedPreferences, but handed to the native
 * saveLocation only after completeInitialization; a fix arriving earlier is held and sent by that
 * call. clear unregisters the listener from all providers.
 */
package digital.advision;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.HashSet;
import java.util.Set;

public class AdLocation implements LocationListener {
    private final static String TAG = "Advision/AdLocation";
    /**
     * Minimum time and distance between updates, passed to requestLocationUpdates.
     */
    private final static long LOCATION_INTERVAL = 5000; // 5 sec.
    private final static float LOCATION_DISTANCE = 20; // 20 m.

    private final LocationManager locationManager;
    /**
     * Providers already registered, so a provider is never registered twice.
     */
    private final Set<String> activeProviders = new HashSet<>();
    private final Context context;

    private double latitude = 0;
    private double longitude = 0;
    private double accuracy = 0;

    /**
     * locationUpdated marks a fix not yet sent to native code; initializationCompleted gates the
     * send.
     */
    private boolean locationUpdated = false;
    private boolean initializationCompleted = false;

    public AdLocation(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        startLocationUpdates();
    }

    public void completeInitialization() {
        initializationCompleted = true;
        trySaveLocation();
    }

    /**
     * Only the newest fix is sent: later fixes overwrite the fields before the flag clears, so
     * intermediate ones are dropped.
     */
    private void trySaveLocation() {
        if (initializationCompleted && locationUpdated) {
            saveLocation(latitude, longitude, accuracy);
            locationUpdated = false;
        }
    }

    private void startLocationUpdates() {
        // GPS is tried first, then network; both can be active at once, and fixes from either
        // arrive in onLocationChanged.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!checkProvider(provider) || activeProviders.contains(provider)) {
                continue;
            }
            try {
                locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL, LOCATION_DISTANCE, this);
                activeProviders.add(provider);
                Log.i(TAG, "Location updates started for provider: " + provider);
            } catch (SecurityException e) {
                Log.e(TAG, "SecurityException: " + e.getMessage());
            }
        }
    }

    private boolean checkProvider(String provider) {
        if (!locationManager.isProviderEnabled(provider)) {
            Log.i(TAG, "Provider not enabled: " + provider);
            return false;
        }
        // GPS needs fine location and network needs coarse; any other provider yields null and is
        // rejected.
        String permission = switch (provider) {
            case LocationManager.GPS_PROVIDER: yield Manifest.permission.ACCESS_FINE_LOCATION;
            case LocationManager.NETWORK_PROVIDER: yield Manifest.permission.ACCESS_COARSE_LOCATION;
            default: yield null;
        };
        if (permission == null) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        locationUpdated = true;

        Log.i(TAG, String.format("Lat: %s, Lon: %s, Acc: %s.", latitude, longitude, accuracy));

        String result = String.format("%s,%s,%s", latitude, longitude, accuracy);
        // Stored as a lat,lon,accuracy string under the location key on every fix, even before
        // initialization completes; apply writes asynchronously.
        SharedPreferences sharedPreferences = context.getSharedPreferences("advision", Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putString("location", result)
                .apply();

        trySaveLocation();
    }

    /**
     * removeUpdates stops every provider at once; startLocationUpdates runs only from the
     * constructor, so nothing here registers again afterwards.
     */
    public void clear() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            activeProviders.clear();
        }
        Log.i(TAG, "Location service stopped");
    }

    /**
     * Implemented in native code; calling it before the library that provides it is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void saveLocation(double latitude, double longitude, double accuracy);
}
