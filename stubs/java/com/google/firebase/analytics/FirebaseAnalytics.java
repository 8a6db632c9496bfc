// Stand-in for Firebase Analytics (needs the app's Google project keys and Google's servers):
// it keeps the screens and events it is given, so they can be read back.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    private final List<String> screens = new ArrayList<>();
    private final List<LoggedEvent> events = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * Only the name is kept; the activity and class override are ignored, and nothing reaches
     * Analytics as with the public class.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        screens.add(screenName);
    }

    /**
     * Appended to an in-memory list with the Bundle as given; the public class uploads the event
     * instead.
     */
    public void logEvent(String name, Bundle params) {
        events.add(new LoggedEvent(name, params));
    }

    /**
     * This and the two getters below exist only in the stub; the public class has no way to read
     * logged data back.
     */
    public String getCurrentScreen() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    public List<String> getScreens() {
        return Collections.unmodifiableList(screens);
    }

    public List<LoggedEvent> getEvents() {
        return Collections.unmodifiableList(events);
    }

    public static class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static class Event {
        public static final String BEGIN_CHECKOUT = "begin_checkout";
    }

    public static class Param {
        public static final String AFFILIATION = "affiliation";
        public static final String COUPON = "coupon";
        public static final String CURRENCY = "currency";
        public static final String INDEX = "index";
        public static final String ITEM_BRAND = "item_brand";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_VARIANT = "item_variant";
        public static final String PRICE = "price";
        public static final String SHIPPING = "shipping";
        public static final String TAX = "tax";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String VALUE = "value";
    }
}
