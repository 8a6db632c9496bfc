/*
 * Empty subclass of the Firebase messaging service; all behavior is inherited unchanged.
 */
package com.zallalin.meteoallergie.push;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MeteoAllergieMessagingService extends FirebaseMessagingService {
}
