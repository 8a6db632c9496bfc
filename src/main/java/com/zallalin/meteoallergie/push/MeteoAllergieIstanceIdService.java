/*
 * Empty subclass of the Firebase instance ID service; all behavior is inherited unchanged.
 */
package com.zallalin.meteoallergie.push;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MeteoAllergieIstanceIdService extends FirebaseInstanceIdService {
}
