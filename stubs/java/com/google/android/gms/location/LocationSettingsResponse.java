// Stand-in for Google Play services' fused location API (needs Play services on a device):
// an empty answer for a successful settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
