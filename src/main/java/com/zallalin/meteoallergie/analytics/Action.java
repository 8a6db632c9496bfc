package com.zallalin.meteoallergie.analytics;

public enum Action {
    /**
     * sendEvent logs the event under getName().
     */
    ACTION("action");
    private String name;

    Action(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
