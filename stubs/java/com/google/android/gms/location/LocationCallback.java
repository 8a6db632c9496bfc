// Stand-in for Google Play services' fused location API (needs Play services on a device).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
