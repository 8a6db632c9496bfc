package com.zallalin.meteoallergie.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Purchase parameters kept in one Bundle that is logged as is; setters write straight into it.
 */
public class Purchase {
    private Bundle bundle;

    public Purchase(String transactionID, String affiliation, double value, double tax, double shipping, String coupon) {
        bundle = new Bundle();
        // Null strings are still stored, as keys mapped to null.
        bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transactionID);
        bundle.putString(FirebaseAnalytics.Param.AFFILIATION, affiliation);
        // Value, tax and shipping are stored independently; value is not derived from tax or
        // shipping.
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
        bundle.putDouble(FirebaseAnalytics.Param.TAX, tax);
        bundle.putDouble(FirebaseAnalytics.Param.SHIPPING, shipping);
        // Currency is fixed to "EUR" at construction; setCurrency is the only way to change it.
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "EUR");
        bundle.putString(FirebaseAnalytics.Param.COUPON, coupon);
    }


    /**
     * Returns the live bundle; AnalyticsHelper.sendPurchase adds an "items" list to it.
     */
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Mirrors the “transactionId” field from the parameter sent in logEvent().
     *
     */
    public String getTransactionID() {
        return bundle.getString(FirebaseAnalytics.Param.TRANSACTION_ID);
    }
    public void setTransactionID(String transactionID) {
        bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transactionID);
    }
    /**
     * Mirrors the “affiliation” field from the parameter sent in logEvent().
     *
     */
    public String getAffiliation() {
        return bundle.getString(FirebaseAnalytics.Param.AFFILIATION);
    }
    public void setAffiliation(String affiliation) {
        bundle.putString(FirebaseAnalytics.Param.AFFILIATION, affiliation);
    }
    /** Total monetary value of transaction; e.g. “9.99”. */
    public double getValue() {
        return bundle.getDouble(FirebaseAnalytics.Param.VALUE);
    }
    public void setValue(double value) {
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
    }
    /** Total monetary tax value associated with the transaction. */
    public double getTax() {
        return bundle.getDouble(FirebaseAnalytics.Param.TAX);
    }
    public void setTax(double tax) {
        bundle.putDouble(FirebaseAnalytics.Param.TAX, tax);
    }
    /** Total monetary shipping value associated with the transaction. */
    public double getShipping() {
        return bundle.getDouble(FirebaseAnalytics.Param.SHIPPING);
    }
    public void setShipping(double shipping) {
        bundle.putDouble(FirebaseAnalytics.Param.SHIPPING, shipping);
    }
    /** ISO 4217 currency code associated with this transaction. */
    public String getCurrency() {
        return bundle.getString(FirebaseAnalytics.Param.CURRENCY);
    }
    public void setCurrency(String currency) {
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
    }
    /** A transaction-level coupon, voucher or deal code. */
    public String getCoupon() {
        // Every key read here is set in the constructor, so none is absent on a new Purchase.
        return bundle.getString(FirebaseAnalytics.Param.COUPON);
    }
    public void setCoupon(String coupon) {
        bundle.putString(FirebaseAnalytics.Param.COUPON, coupon);
    }
}
