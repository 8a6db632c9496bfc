/*
 * Background service that asks the application to refresh its data about every six hours. The
 * serverCheck runnable runs once on creation, then posts itself again on the same Handler. It
 * calls updateData only when a network is connected, but it reschedules either way. START_STICKY
 * lets the system recreate the service after a kill, which restarts the loop, and onDestroy
 * removes the pending runnable to end it.
 */
package com.zallalin.meteoallergie;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;

public class UpdateService extends Service {

    /**
     * 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms between checks.
     */
    private static final long REFRESH_TIME = 6 * 60 * 60 * 1000;
    private Handler scheduler = new Handler();
    private MAllergyApp app;
    private Runnable serverCheck = new Runnable() {
        @Override
        public void run() {
            app = (MAllergyApp) getApplication();
            if(app != null) {
                ConnectivityManager cm = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null && cm.getActiveNetworkInfo() != null) {
                    if (cm.getActiveNetworkInfo().isConnected()) {
                        app.updateData();
                    }
                }
            }
            // Rescheduled whether or not an update ran, so an offline check is retried after the
            // next interval.
            scheduler.postDelayed(this, REFRESH_TIME);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("UpdateService.onCreate()");
        app = (MAllergyApp) getApplication();
        scheduler.post(serverCheck);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("UpdateService.onStartCommand()");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        System.out.println("UpdateService.onDestroy()");
        // Without this, the self-posting runnable would keep firing after the service is gone.
        scheduler.removeCallbacks(serverCheck);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }
}
