/*
 * Result codes passed to onComplete after a position update.
 */
package com.zallalin.meteoallergie;

public interface UpdatePositionListener {
    int UNAVAILABLE_REFUSED = -4;
    int IGNORED = -3;
    int UNCHANGED_FOR_ERROR = -2;
    int UNAVAILABLE = -1;
    int UNCHANGED = 0;
    int CHANGED = 1;
    void onComplete(int changed);
}
