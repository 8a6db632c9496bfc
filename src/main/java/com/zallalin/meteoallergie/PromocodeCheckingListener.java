/*
 * Receives whether a promo code was valid.
 */
package com.zallalin.meteoallergie;

public interface PromocodeCheckingListener {
    void onChecked(boolean valid);
}
