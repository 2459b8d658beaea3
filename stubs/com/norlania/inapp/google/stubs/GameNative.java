/*
 * STAND-IN for the game's native side, which implements InAppStore's native methods and can't be
 * had here. A Robolectric shadow of InAppStore's native methods: each callback is recorded with its
 * arguments, in order, for the example to print and the tests to read; nativeIsSubscription and
 * nativeIsNonConsumable answer from SKU sets that the caller fills.
 */
package com.norlania.inapp.google.stubs;

import com.norlania.inapp.google.InAppStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each callback is stored as a string built from Arrays.toString with its brackets cut off, so
 * nativeOnPurchaseFail("a", 3) becomes nativeOnPurchaseFail(a, 3) and a callback with no arguments
 * becomes nativeOnQueriedProductsEnd(). The two SKU sets and the list are static, so they keep
 * their contents until reset() clears all three.
 */
@Implements(InAppStore.class)
public class GameNative {
    public static final Set<String> subscriptions = new HashSet<String>();
    public static final Set<String> nonConsumables = new HashSet<String>();
    private static final List<String> sCallbacks = new ArrayList<String>();

    public static synchronized void reset() {
        subscriptions.clear();
        nonConsumables.clear();
        sCallbacks.clear();
    }

    /** The callbacks that the game got so far, each as name(arguments). */
    public static synchronized List<String> callbacks() {
        return new ArrayList<String>(sCallbacks);
    }

    private static synchronized void record(String name, Object... args) {
        String list = Arrays.toString(args);
        sCallbacks.add(name + "(" + list.substring(1, list.length() - 1) + ")");
    }

    @Implementation
    protected static synchronized boolean nativeIsSubscription(String sku) {
        return subscriptions.contains(sku);
    }

    @Implementation
    protected static synchronized boolean nativeIsNonConsumable(String sku) {
        return nonConsumables.contains(sku);
    }

    @Implementation
    protected static void nativeOnPurchaseFail(String sku, int error_code) {
        record("nativeOnPurchaseFail", sku, error_code);
    }

    @Implementation
    protected static void nativeOnPurchaseCancel(String sku, int error_code) {
        record("nativeOnPurchaseCancel", sku, error_code);
    }

    @Implementation
    protected static void nativeOnPurchaseComplete(String sku, int error_code, String purchaseToken,
                                                   String orderId, String profile_id,
                                                   String account_id) {
        record("nativeOnPurchaseComplete", sku, error_code, purchaseToken, orderId, profile_id,
                account_id);
    }

    @Implementation
    protected static void nativeOnPurchaseRestore(String sku, int error_code, String purchaseToken,
                                                  String orderId, String profile_id,
                                                  String account_id) {
        record("nativeOnPurchaseRestore", sku, error_code, purchaseToken, orderId, profile_id,
                account_id);
    }

    @Implementation
    protected static void nativeOnPurchaseDelayed(String sku, int error_code, String purchaseToken,
                                                  String orderId, String profile_id,
                                                  String account_id) {
        record("nativeOnPurchaseDelayed", sku, error_code, purchaseToken, orderId, profile_id,
                account_id);
    }

    @Implementation
    protected static void nativeOnPurchaseRefund(String sku, int error_code) {
        record("nativeOnPurchaseRefund", sku, error_code);
    }

    @Implementation
    protected static void nativeOnPurchaseSupport(boolean supported) {
        record("nativeOnPurchaseSupport", supported);
    }

    @Implementation
    protected static void nativeOnPurchasePending(String sku, int error_code, String purchaseToken,
                                                  String orderId, String profile_id,
                                                  String account_id) {
        record("nativeOnPurchasePending", sku, error_code, purchaseToken, orderId, profile_id,
                account_id);
    }

    @Implementation
    protected static void nativeOnSubscriptionStatus(String sku, boolean active,
                                                     String purchaseToken) {
        record("nativeOnSubscriptionStatus", sku, active, purchaseToken);
    }

    @Implementation
    protected static void nativeOnSubscriptionFail(String sku) {
        record("nativeOnSubscriptionFail", sku);
    }

    @Implementation
    protected static void nativeOnSubscriptionCancel(String sku) {
        record("nativeOnSubscriptionCancel", sku);
    }

    @Implementation
    protected static void nativeOnSubscriptionBought(String sku, String purchaseToken) {
        record("nativeOnSubscriptionBought", sku, purchaseToken);
    }

    @Implementation
    protected static void nativeOnSubscriptionAlreadyOwned(String sku, String purchaseToken) {
        record("nativeOnSubscriptionAlreadyOwned", sku, purchaseToken);
    }

    @Implementation
    protected static void nativeOnQueriedProductsBegin() {
        record("nativeOnQueriedProductsBegin");
    }

    @Implementation
    protected static void nativeOnQueriedProductsEntry(String sku, String title, String desc,
                                                       String price, long price_am_micros,
                                                       String price_currency) {
        record("nativeOnQueriedProductsEntry", sku, title, desc, price, price_am_micros,
                price_currency);
    }

    @Implementation
    protected static void nativeOnQueriedProductsEnd() {
        record("nativeOnQueriedProductsEnd");
    }
}
