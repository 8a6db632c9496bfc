/*
 * Names the app's screens for analytics. toScreenName treats each name as a String.format pattern,
 * so arguments appear only where a name holds format specifiers.
 */
package com.zallalin.meteoallergie.analytics;

public enum Screen {
    HOME("Home"),
    GRAPH("Graph"),
    LEAF("Leaf"),
    NEWS("News"),
    SPONSOR("Sponsor");

    private String name;

    Screen(String name) {
        this.name = name;
    }

    public String toScreenName(String... arguments) {
        return String.format(name, (Object[]) arguments);
    }
}
