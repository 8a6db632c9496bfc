/*
 * Describes one analytics product as a Bundle keyed by FirebaseAnalytics item parameters, which
 * AnalyticsHelper collects into checkout item lists. The constructor fills name, brand and price.
 * Each other getter and setter pair reads or writes one key of that same bundle, so there are no
 * separate fields and the bundle always holds the current state. Keys that were never set read
 * back as defaults: null for strings, 0.0 for price and 0 for index.
 */
package com.zallalin.meteoallergie.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Product {


    /**
     * Sole storage for all product properties; getBundle hands out this same instance.
     */
    private Bundle bundle;

    public Product(String name, String brand, double price) {
        bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, brand);
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
    }

    /**
     * Returns the backing bundle itself, so if a product is added to a list and then changed
     * through a setter, the bundle in that list changes too.
     */
    public Bundle getBundle() {
        return bundle;
    }

    public String getName() {
        return bundle.getString(FirebaseAnalytics.Param.ITEM_NAME);
    }

    public void setName(String name) {
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
    }

    public String getBrand() {
        return bundle.getString(FirebaseAnalytics.Param.ITEM_BRAND);
    }

    public void setBrand(String brand) {
        bundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, brand);
    }

    public double getPrice() {
        return bundle.getDouble(FirebaseAnalytics.Param.PRICE);
    }

    public void setPrice(double price) {
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
    }

    /** A product-level coupon or deal code associated with this product. */

    public String getCouponCode() {
        // Null until setCouponCode is called, because the constructor leaves COUPON unset.
        return bundle.getString(FirebaseAnalytics.Param.COUPON);
    }

    public void setCouponCode(String couponCode) {
        bundle.putString(FirebaseAnalytics.Param.COUPON, couponCode);
    }
    /**
     * SKU (Stock Keeping Unit) referring to the product’s stock (inventory) unit.
     */

    public String getItemId() {
        return bundle.getString(FirebaseAnalytics.Param.ITEM_ID);
    }

    public void setItemId(String itemId) {
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
    }



    public String getItemCategory() {
        return bundle.getString(FirebaseAnalytics.Param.ITEM_CATEGORY);
    }

    public void setItemCategory(String itemCategory) {
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
    }


    public String getItemVariant() {
        return bundle.getString(FirebaseAnalytics.Param.ITEM_VARIANT);
    }

    public void setItemVariant(String itemVariant) {
        bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, itemVariant);
    }
    /** Currency code of the product's price. */
    public String getCurrency() {
        return bundle.getString(FirebaseAnalytics.Param.CURRENCY);
    }

    public void setCurrency(String currency) {
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
    }
    /** The product’s relative position in the list or collection. */

    public long getIndex() {
        // Returns 0 until setIndex is called, because the constructor does not set INDEX.
        return bundle.getLong(FirebaseAnalytics.Param.INDEX);
    }

    public void setIndex(long index) {
        bundle.putLong(FirebaseAnalytics.Param.INDEX, index);
    }
}
