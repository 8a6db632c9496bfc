package com.zallalin.meteoallergie;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class ConnectivityChangedService extends IntentService {

    public ConnectivityChangedService()
    {
        super(ConnectivityChangedService.class.getSimpleName());
    }

    /**
     * Nothing is done on first execution. When offline, LocationService is stopped. When online,
     * it is started only in ACTUAL_LOCALITY mode; other modes leave it as it is.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        MAllergyApp application = (MAllergyApp)getApplication();
        if (application == null)
            return;
        if (application.isFirstExecution())
            return;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return;
        // A null active network is treated the same as a network that is not connected.
        if ((cm.getActiveNetworkInfo() == null) || !cm.getActiveNetworkInfo().isConnected()) // there is no connectivity at all
            stopService(new Intent(this, LocationService.class));
        else
        {
            System.out.println("ConnectivityChangedService: location mode = " + application.getLocalityMode());
            if (application.getLocalityMode() == MAllergyApp.ACTUAL_LOCALITY)
                startService(new Intent(this, LocationService.class));
        }
    }
}
