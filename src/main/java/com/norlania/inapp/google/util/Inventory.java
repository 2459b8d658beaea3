/*
 * Two maps keyed by SKU, one of SkuDetails and one of Purchase, both keeping insertion order. The
 * single getters return null for an unknown SKU. The list getters return new lists each time, so
 * callers can change them without touching the inventory.
 */
package com.norlania.inapp.google.util;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the SKU details that an inventory query found, by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public void addSkuDetails(SkuDetails details) {
        // A second entry with the same SKU replaces the first but keeps the first one's place in
        // iteration order, as LinkedHashMap does on re-insertion.
        mSkuMap.put(details.getSku(), details);
    }

    public void addPurchase(Purchase purchase) {
        // Keyed only by the first SKU, so a purchase with several SKUs is found only under the
        // first one. get(0) on an empty SKU list throws IndexOutOfBoundsException.
        mPurchaseMap.put(purchase.getSkus().get(0), purchase);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    public List<String> getAllSkus() {
        return new ArrayList<String>(mSkuMap.keySet());
    }
}
