/*
 * A started, unbound service that registers for coarse, low-power location updates when it is
 * created and passes every new latitude and longitude to the application object's updatePosition.
 * Registration needs an enabled provider matching the criteria and the coarse location permission
 * at creation time; if either is missing the service keeps running but receives nothing. Updates
 * are removed in onDestroy.
 */
package com.zallalin.meteoallergie;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

public class LocationService extends Service
{
    private static final long MIN_TIME = 3600000; // ogni ora
    private static final long MIN_DISTANCE = 10000; // ogni 10 km

    private MAllergyApp app;
    private LocationManager locMan;

    /**
     * Only onLocationChanged acts on the data; the other callbacks just log.
     */
    private LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            System.out.println("LocationService.onLocationChanged(" + location.getLatitude() + ", " + location.getLongitude() + ")");

            app.updatePosition(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            System.out.println("LocationService.onProviderEnabled(" + provider + ")");
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            System.out.println("LocationService.onProviderDisabled(" + provider + ")");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            System.out.println("LocationService.onStatusChanged(" + provider + ", " + status + ")");
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        System.out.println("LocationService.onCreate()");

        // Both fields are set here, before any update can arrive, so the listener and onDestroy
        // can use them.
        app = (MAllergyApp)getApplication();
        locMan = (LocationManager)getSystemService(LOCATION_SERVICE);

        // The criteria ask for coarse accuracy and low power, allow cost, and need neither
        // altitude nor bearing.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // registrati per gli aggiornamenti della posizione
        String provider = locMan.getBestProvider(criteria, true);
        // getBestProvider with true returns only a provider that is currently enabled, so a null
        // here means no usable provider and no registration. MIN_TIME and MIN_DISTANCE go to the
        // location manager as the minimum time and distance between updates.
        if (provider != null)
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locMan.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        System.out.println("LocationService.onStartCommand()");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and so registers again.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        System.out.println("LocationService.onDestroy()");
        // Unregisters the listener so that no further positions reach app after the service is
        // gone.
        locMan.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Null means the service cannot be bound, only started.
        return null;
    }
}
