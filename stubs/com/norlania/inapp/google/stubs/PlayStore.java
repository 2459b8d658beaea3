/*
 * STAND-IN for Google Play's billing service, which can't be had here. It is a Robolectric shadow of
 * the real billing library's BillingClient.Builder: InAppStore's own newBuilder(...).build() hands
 * out a client that keeps the store's products and purchases in memory and answers from them with
 * real Purchase and SkuDetails objects. It answers unpaid: a purchase flow ends in USER_CANCELED
 * unless a test's own call sets it to pay. It holds no key and makes none: it signs purchase data
 * only with a private key that a test's own call hands it, so the purchase check stays in force.
 */
package com.norlania.inapp.google.stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(BillingClient.Builder.class)
public class PlayStore {
    public static final int UNPAID = -1;

    // The store's state is static, so a client built again on a reconnect sees the same store.
    private static int sSetupResponse;
    private static int sPayState;
    private static PrivateKey sKey;
    private static int sCount;
    private static final Map<String, JSONObject> sProducts = new LinkedHashMap<String, JSONObject>();
    // Owned purchases: the purchase JSON, keyed by token.
    private static final Map<String, JSONObject> sOwned = new LinkedHashMap<String, JSONObject>();

    @RealObject
    private BillingClient.Builder mBuilder;
    private PurchasesUpdatedListener mListener;

    public static synchronized void reset() {
        sSetupResponse = BillingResponseCode.OK;
        sPayState = UNPAID;
        sKey = null;
        sCount = 0;
        sProducts.clear();
        sOwned.clear();
    }

    static {
        reset();
    }

    /** The code with which the store answers the next connection. */
    public static synchronized void setSetupResponse(int code) {
        sSetupResponse = code;
    }

    /** The private key with which the store signs purchase data from now on. */
    public static synchronized void signWith(PrivateKey key) {
        sKey = key;
    }

    /** Makes purchase flows pay: 0 for purchased, 4 for pending, UNPAID to cancel them. */
    public static synchronized void pay(int purchaseState) {
        sPayState = purchaseState;
    }

    public static synchronized void addProduct(String sku, String type, String title,
                                               String price, long micros, String currency) {
        try {
            sProducts.put(sku, new JSONObject().put("productId", sku).put("type", type)
                    .put("title", title).put("description", title + " for the game")
                    .put("price", price).put("price_amount_micros", micros)
                    .put("price_currency_code", currency));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Adds an owned purchase of a product that the store has; returns its token. */
    public static synchronized String addOwned(String sku, int purchaseState, boolean acknowledged,
                                               String profileId, String accountId) {
        try {
            String token = "token-" + (++sCount);
            JSONObject json = new JSONObject().put("productIds", new JSONArray().put(sku))
                    .put("purchaseToken", token).put("orderId", "GPA.order-" + sCount)
                    .put("purchaseState", purchaseState).put("acknowledged", acknowledged)
                    .put("obfuscatedProfileId", profileId).put("obfuscatedAccountId", accountId);
            sOwned.put(token, json);
            return token;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The owned purchase of sku, or null. */
    public static synchronized Purchase owned(String sku) {
        for (JSONObject json : sOwned.values()) {
            if (json.optJSONArray("productIds").optString(0).equals(sku)) {
                return purchase(json);
            }
        }
        return null;
    }

    private static synchronized Purchase purchase(JSONObject json) {
        String data = json.toString();
        String signature = "";
        if (sKey != null) {
            try {
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(sKey);
                signer.update(data.getBytes(StandardCharsets.UTF_8));
                signature = Base64.getEncoder().encodeToString(signer.sign());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            return new Purchase(data, signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized List<Purchase> ownedOfType(String type) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        for (JSONObject json : sOwned.values()) {
            JSONObject product = sProducts.get(json.optJSONArray("productIds").optString(0));
            if (product != null && type.equals(product.optString("type"))) {
                purchases.add(purchase(json));
            }
        }
        return purchases;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    // The details, purchases, consume and acknowledge answers come on a worker thread, as in the
    // real library; the setup and purchase flow answers on the main thread.
    private static void onWorker(Runnable r) {
        new Thread(r).start();
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        mListener = listener;
        return mBuilder;
    }

    @Implementation
    protected BillingClient build() {
        return new Client(mListener);
    }

    private static class Client extends BillingClient {
        private final PurchasesUpdatedListener mListener;
        private volatile boolean mReady;

        Client(PurchasesUpdatedListener listener) {
            mListener = listener;
        }

        @Override
        public void startConnection(final BillingClientStateListener listener) {
            onMain(() -> {
                int code;
                synchronized (PlayStore.class) {
                    code = sSetupResponse;
                }
                mReady = code == BillingResponseCode.OK;
                listener.onBillingSetupFinished(result(code));
            });
        }

        @Override
        public boolean isReady() {
            return mReady;
        }

        @Override
        public void endConnection() {
            mReady = false;
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            // Gives a fixed answer: OK for subscriptions and FEATURE_NOT_SUPPORTED for every other
            // feature, whether or not connected, where the real client asks the Play service and
            // answers SERVICE_DISCONNECTED when not ready.
            return result(FeatureType.SUBSCRIPTIONS.equals(feature)
                    ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
        }

        @Override
        public void querySkuDetailsAsync(final SkuDetailsParams params,
                                         final SkuDetailsResponseListener listener) {
            // Answers OK whether or not the connection was set up, as do the purchase query,
            // consume and acknowledge below, unlike the real client, which answers
            // SERVICE_DISCONNECTED when it is not ready.
            onWorker(() -> {
                List<SkuDetails> details = new ArrayList<SkuDetails>();
                synchronized (PlayStore.class) {
                    for (String sku : params.getSkusList()) {
                        JSONObject product = sProducts.get(sku);
                        if (product != null && params.getSkuType().equals(product.optString("type"))) {
                            try {
                                details.add(new SkuDetails(product.toString()));
                            } catch (JSONException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                }
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
            });
        }

        @Override
        public void queryPurchasesAsync(final String type, final PurchasesResponseListener listener) {
            onWorker(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK),
                    ownedOfType(type)));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Returns OK at once whatever mReady holds, where the real client returns
            // SERVICE_DISCONNECTED when not connected.
            final String sku = params.zzj().get(0).getSku();
            // zzg() and zzf() are the flow's obfuscated profile and account ids.
            final String profileId = params.zzg();
            final String accountId = params.zzf();
            onMain(() -> {
                int payState;
                synchronized (PlayStore.class) {
                    payState = sPayState;
                }
                if (payState == UNPAID) {
                    mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                    return;
                }
                String token = addOwned(sku, payState, false, profileId, accountId);
                List<Purchase> purchases = new ArrayList<Purchase>();
                synchronized (PlayStore.class) {
                    purchases.add(purchase(sOwned.get(token)));
                }
                mListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
            });
            return result(BillingResponseCode.OK);
        }

        @Override
        public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
            onWorker(() -> {
                boolean owned;
                synchronized (PlayStore.class) {
                    owned = sOwned.remove(params.getPurchaseToken()) != null;
                }
                listener.onConsumeResponse(result(owned ? BillingResponseCode.OK
                        : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
            });
        }

        @Override
        public void acknowledgePurchase(final AcknowledgePurchaseParams params,
                                        final AcknowledgePurchaseResponseListener listener) {
            onWorker(() -> {
                JSONObject json;
                synchronized (PlayStore.class) {
                    json = sOwned.get(params.getPurchaseToken());
                    if (json != null) {
                        try {
                            json.put("acknowledged", true);
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                listener.onAcknowledgePurchaseResponse(result(json != null
                        ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
            });
        }

        @Override
        public int getConnectionState() {
            // Throws here, as do the three methods below, where the real client gives its
            // connection state, purchases, price change flow and history.
            throw new UnsupportedOperationException();
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String type) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                      PriceChangeConfirmationListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
            throw new UnsupportedOperationException();
        }
    }
}
