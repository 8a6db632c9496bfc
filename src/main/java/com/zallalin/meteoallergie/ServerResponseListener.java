package com.zallalin.meteoallergie;

import org.json.JSONObject;

/**
 * Callbacks of a server request; both do nothing, so callers override only what they need.
 */
public class ServerResponseListener {
    public void onSuccess(JSONObject data) {
    }

    public void onError(String message) {
    }
}
