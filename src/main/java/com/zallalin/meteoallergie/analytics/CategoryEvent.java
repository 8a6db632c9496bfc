/*
 * Single category value used to tag events sent through AnalyticsHelper.
 */
package com.zallalin.meteoallergie.analytics;

public enum CategoryEvent {
    CATEGORY("Category");
    private String name;

    CategoryEvent(String name) {
        this.name = name;
    }
}
