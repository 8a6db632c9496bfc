/*
 * Logs each received broadcast's action and starts ConnectivityChangedService, so the handling
 * runs in that service rather than inside onReceive.
 */
package com.zallalin.meteoallergie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        System.out.println("ConnectivityReceiver.onReceive(" + intent.getAction() + ")");
        // Sends connectivity changed event to the IntentService
        context.startService(new Intent(context, ConnectivityChangedService.class));
    }
}
