/*
 * Sends screen views, categorized events, checkout steps and purchases to Firebase Analytics. The
 * constructor gets the FirebaseAnalytics instance once. Each send method then packs its arguments
 * into a Bundle and logs it in one call. Product and Purchase supply their own backing bundles, so
 * item and purchase details reach Firebase under the keys those classes wrote.
 */
package com.zallalin.meteoallergie.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsHelper {

    private static final String EVENT_CATEGORY = "category";
    private static final String EVENT_LABEL = "label";
    private Context context;
    private FirebaseAnalytics mFirebaseAnalytics;

    public AnalyticsHelper(Context context) {
        this.context = context;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void sendScreen(Activity activity, Screen screenName, String... arguments) {
        // The screen name is the Screen's format string filled with the arguments; the null third
        // argument keeps Firebase's default screen class.
        mFirebaseAnalytics.setCurrentScreen(activity, screenName.toScreenName(arguments), null);
    }
    public void sendEvent(CategoryEvent category, String label, Action action){
        Bundle bundle = new Bundle();
        // CategoryEvent does not override toString, so this sends the enum constant name,
        // CATEGORY, and not its stored name.
        bundle.putString(EVENT_CATEGORY, category.toString());
        bundle.putString(EVENT_LABEL, label);

        mFirebaseAnalytics.logEvent(action.getName(), bundle);
    }

    public void sendBeginCheckout(List<Product> products){
       sendBeginCheckout(1, products);
    }
    private void sendBeginCheckout(int step, List<Product> products){

        ArrayList<Bundle> a = new ArrayList<>();
        for (Product p : products) {
            a.add(p.getBundle());
        }

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("items", a);
        bundle.putLong("checkout_step", step);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);

    }
    public void sendCheckoutProgress(int step, List<Product> products){
        ArrayList<Bundle> a = new ArrayList<>();
        for (Product p : products) {
          a.add(p.getBundle());
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("items", a);
        bundle.putLong("checkout_step", step);
        mFirebaseAnalytics.logEvent("checkout_progress", bundle);
    }
    // The purchase is logged with an empty item list.
    public void sendPurchase(Purchase purchase){
        ArrayList<Bundle> a = new ArrayList<>();
        // getBundle returns the same stored bundle each time, so the items key added here is in
        // the bundle logged next and also stays in the Purchase afterwards.
        purchase.getBundle().putParcelableArrayList("items", a);
        mFirebaseAnalytics.logEvent("ecommerce_purchase", purchase.getBundle());
    }
}
