package com.norlania.inapp.google;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.Claw.Android.ClawActivityCommon;
import com.Claw.Android.ClawActivityCycleListener;
import com.Claw.Android.ClawActivityListener;
import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norlania.inapp.google.util.IabException;
import com.norlania.inapp.google.util.IabResult;
import com.norlania.inapp.google.util.Inventory;
import com.norlania.inapp.google.util.Security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

/**
 * InAppStore uses Google billing library to implement InAppPurchase.
 */
public class InAppStore implements ClawActivityCycleListener, ClawActivityListener,
        AcknowledgePurchaseResponseListener, ConsumeResponseListener, PurchasesUpdatedListener {

    /**
     * Key from the last CheckBillingSupport() call. It is static so it survives release() and
     * feeds the reconnects in onCreate() and onActivityResume().
     */
    private static String sPublicKey;

    // Error codes for billing
    private int mBillingConnectionError = 0;

    // Was initialization successful? If it was, we're ready to go.
    private boolean mIsInAppBillingSupported = false;

    // The client for interacting with in-app billing.
    private BillingClient billingClient = null;

    // The current purchase being made.
    private String mPurchaseSku = null;

    /**
     * Set just before a subscription flow starts. onPurchasesUpdated() reads the flow's SKU from
     * mPurchaseSku.
     */
    private String mPurchaseSubscriptionSku = null;

    // Runs sequence of payments client calls.
    // ensuring they are run on UI thread, one after the another.
    // The sequence proceeds when Game calls us back.
    RunOnUiThreadQueue mCallQueue = new RunOnUiThreadQueue();

    // Pending state of querying inventory.
    private boolean mQueryInventoryRequested = false;

    // Keep track of purchases as we get the onPurchasesUpdated call.
    private List<Purchase> updatedPurchasesList = new ArrayList<Purchase>();

    // Signature
    private String signatureBase64 = null;

    /**
     * Single instance, created by getInstance() and cleared by release().
     */
    private static InAppStore s_instance;

    // Subscription support
    private boolean areSubscriptionsSupported = false;

    // Is setup done?
    private boolean isSetupDone = false;

    // Is an asynchronous operation in progress?
    // (only one at a time can be in progress)
    private boolean isAsyncInProgress = false;

    // (for logging/debugging)
    // if isAsyncInProgress == true, what operation asynchronous is in progress
    private String currentAsyncOperation = "";

    // Used to synchronize on asynchronous operation
    private final Object asyncInProgressLock = new Object();


    /**
     * Listener that's called when we finish querying the items and subs. that
     * are owned.
     */
    public interface QueryInventoryFinishedListener {
        /**
         * Called to notify that an inventory query operation completed.
         *
         * @param result The result of the operation.
         * @param inv The inventory.
         */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    // Listener that's called when we finish purchasing item or subscriptions.
    // Purchases updated listener interface method (from PurchasesUpdatedListener)
    // to let us know about billing completing.
    // onPurchasesUpdated() gets called when the list of successful purchases is updated.
    @Override
    public void onPurchasesUpdated(BillingResult result,
                                   List<Purchase> purchases) {
        // Only the purchase flow's own flag is released here. An operation started under another
        // name keeps holding it.
        if (this.currentAsyncOperation == "launchPurchaseFlow") {
            flagEndAsync();
        }

        // Every branch below moves the queue on, since the queued purchase entry waits on this
        // callback. A purchase handed on to handlePurchasedTransaction() moves it from the
        // consume or acknowledge answer instead.
        int responseCode;

        // A null result still advances the queue, but no native callback is sent.
        if (result == null) {
            logError("onPurchasesUpdated: null BillingResult");
            mCallQueue.callNext();
            return;
        }
        responseCode = result.getResponseCode();
        logDebug(" responseCode: " + responseCode);
        logDebug(" Debug message: " + result.getDebugMessage());

        // ITEM_ALREADY_OWNED is handled like success when the owned purchases come with it, so
        // they are verified and completed again. Without a list it falls through to the failure
        // branch.
        if (responseCode == BillingResponseCode.OK ||
                (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED &&
                purchases != null)) {
            // If there's something in purchases list, it will be
            // regular or restored purchases. Process them.
            if (!processPurchases(purchases)) {
                mCallQueue.callNext();
            }
        }
        else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            logDebug("onPurchasesUpdated: User canceled the purchase");
            // Send the response to the Player.
            if (purchases != null) {
                // Assumes every Purchase carries at least one SKU, since get(0) throws on an empty
                // list. When purchases is null, the SKU reported is mPurchaseSku, the SKU of the
                // flow that ended.
                for (Purchase purchase : purchases) {
                    // Since we register a single response code, let's assume that
                    // if the purchase object has more than one SKU, they all fail
                    // together. So let's just take the first SKU.
                    onCanceledPurchase(purchase.getSkus().get(0), 1);
                }
            }
            else {
                // Just use the mPurchaseSku.
                onCanceledPurchase(mPurchaseSku, 1);
            }
            mCallQueue.callNext();
        }
        else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            // Reported to the Game as a failed purchase with code 1, the same as the other errors
            // below.
            logError("onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
            );
            // Send the response to the Player.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Since we register a single response code, let's assume that
                    // if the purchase object has more than one SKU, they all fail
                    // together. So let's just take the first SKU.
                    onFailedPurchase(purchase.getSkus().get(0), 1);
                }
            }
            else {
                // Just use the mPurchaseSku.
                onFailedPurchase(mPurchaseSku, 1);
            }
            mCallQueue.callNext();
        }
        else {
            // Any other code counts as a failure, including ITEM_ALREADY_OWNED without a purchase
            // list.
            logError("onPurchasesUpdated: Error code:" + responseCode);
            // Send the response to the Player.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Since we register a single response code, let's assume that
                    // if the purchase object has more than one SKU, they all fail
                    // together. So let's just take the first SKU.
                    onFailedPurchase(purchase.getSkus().get(0), 1);
                }
            }
            else {
                // Just use the mPurchaseSku.
                onFailedPurchase(mPurchaseSku, 1);
            }
            mCallQueue.callNext();
        }
    }

    /**
     * logDebug and logInfo discard their message, so only warnings and errors reach Logcat. Their
     * string arguments are still built.
     */
    private static void logDebug(String msg) {
    }

    private static void logInfo(String msg) {
    }

    private static void logWarn(String msg) {
        Log.w("InAppStore", msg);
    }

    private static void logError(String msg) {
        Log.e("InAppStore", msg);
    }

    /**
     * Get the instance of the Google In App store system.
     */
    public static InAppStore getInstance() {
        // Lazily creates the single instance. onCreate() connects only if a key was already given,
        // and the activity listeners are registered after it.
        if (s_instance == null) {
            logInfo("getInstance() - creating instance");
            s_instance = new InAppStore();
            s_instance.onCreate();
            // Register for activity call backs.
            ClawActivityCommon.AddListener(s_instance);
            ClawActivityCommon.AddCycleListener(s_instance);
        }
        return s_instance;
    }

    // Releases the static instance of InAppStore
    public static void release() {
        logInfo("release()");
        if (s_instance != null) {
            // onDestroy() ends the billing connection before the instance is unregistered from
            // activity callbacks.
            s_instance.onDestroy();
            // UnRegister for activity call backs.
            ClawActivityCommon.RemoveListener(s_instance);
            ClawActivityCommon.RemoveCycleListener(s_instance);
        }
        // sPublicKey survives release(), so the next getInstance() reconnects with the same key.
        s_instance = null;
    }

    public static void initBilling() {
        logInfo("initBilling()");
        getInstance();
    }

    // A convenience method to check if purchases were
    // successfully initialized.
    public static boolean IsAvailable() {
        // Checks s_instance directly, so asking never creates the instance or starts a connection.
        if (s_instance != null) {
            return getInstance().mIsInAppBillingSupported;
        }
        return false;
    }

    public static void CheckBillingSupport(String signatureBase64) {
        logDebug("CheckBillingSupport(): " + signatureBase64);
        // Stored first so a newly created instance connects with this key in onCreate(). Later
        // reconnects from onActivityResume() use it too.
        sPublicKey = signatureBase64;
        // When billing is already available, nothing else happens. The instance keeps verifying
        // signatures with the key it connected with, even if this one differs.
        if (s_instance == null) {
            // A new instance connects with sPublicKey in onCreate().
            getInstance();
        } else if (!IsAvailable()) {
            // Game is asking for support check.
            // Let's initialize billing and check.
            getInstance().CheckBillingSupportImpl(signatureBase64, null);
        }
    }

    public static int GetBillingSupportError() {
        logDebug("GetBillingSupportError()");
        // 0 means no connection error; otherwise this is the BillingResponseCode recorded in
        // onBillingSetupFinished(). The call creates the instance if needed.
        return getInstance().mBillingConnectionError;
    }

    public static void CheckPendingTransactions() {
        logDebug("CheckPendingTransactions()");
        // Like the other static entry points, this does nothing and sends no callback while
        // billing is unavailable.
        if (IsAvailable()) {
            getInstance().CheckPendingTransactionsImpl();
        }
    }

    public static void CheckSubscription(String product) {
        logDebug("CheckSubscription() " + product);
        if (IsAvailable()) {
            getInstance().CheckSubscriptionImpl(product);
        }
    }

    public static void PurchaseProduct(String product, int quantity, String profile_id, String account_id) {
        // quantity is only logged and shown in toString(). It is never passed to the billing flow.
        logInfo("PurchaseProduct(): " + product + " quantity: " + quantity);
        // TODO: Figure out how to pass the quantity
        if (IsAvailable()) {
            getInstance().PurchaseProductImpl(product, quantity, profile_id, account_id);
        }
    }

    public static void PurchaseSubscription(String subscription) {
        logInfo("PurchaseSubscription(): " + subscription);
        if (IsAvailable()) {
            getInstance().PurchaseSubscriptionImpl(subscription);
        }
    }

    public static void RestorePurchases() {
        logInfo("RestorePurchases()");
        if (IsAvailable()) {
            getInstance().restorePurchases();
        }
    }

    public static void QueryProducts(String[] products) {
        logInfo("QueryProducts()");
        if (IsAvailable()) {
            getInstance().queryProducts(products);
        }
    }

    public static void ConsumeProduct(String sku, String purchaseToken, String OrderId) {
        // The purchase is looked up by purchaseToken alone, and sku and OrderId are only logged.
        logInfo("ConsumeProduct(): productId = " + sku + ", " + "token = " + purchaseToken +
                ", orderId = " + OrderId);
        if (IsAvailable()) {
            getInstance().consumeProduct(sku, purchaseToken, OrderId);
        }
    }

    // Inventory refresh methods that are called with synchronous calls.
    // They are used from the async ones on separate threads.

    /**
     * Queries the inventory. This will query in-app items.
     *
     * @param querySkuDetails if true, SKU Details (price, description, etc) will be queried as well
     *     as purchase information.
     * @param moreSkus additional SKUs to query information on, regardless of ownership. Ignored if
     *     null or if querySkuDetails is false.
     * @throws IabException if a problem occurs while refreshing the inventory.
     */
    public Inventory queryInventoryItem(boolean querySkuDetails, List<String> moreSkus)
            throws IabException {
        return queryInventory(BillingClient.SkuType.INAPP, querySkuDetails, moreSkus);
    }

    /**
     * Queries the inventory. This will query all subscriptions.
     *
     * @param querySkuDetails if true, SKU Details (price, description, etc) will be queried as well
     *     as purchase information.
     * @param moreSkus additional SKUs to query information on, regardless of ownership. Ignored if
     *     null or if querySkuDetails is false.
     * @throws IabException if a problem occurs while refreshing the inventory.
     */
    public Inventory queryInventorySubs(boolean querySkuDetails, List<String> moreSkus)
            throws IabException {
        // An empty Inventory comes back when subscriptions are unsupported, not an error. Callers
        // then see every subscription as not owned.
        if (areSubscriptionsSupported) {
            return queryInventory(BillingClient.SkuType.SUBS, querySkuDetails, moreSkus);
        }

        // If subscriptions aren't supported, return a new inventory.
        return new Inventory();
    }

    /**
     * Asynchronous wrapper for inventory query. This will perform an inventory query as described in
     * {@link #queryInventory}, but will do so asynchronously and call back the specified listener
     * upon completion. This method is safe to call from a UI thread.
     *
     * @param listener The listener to notify when the refresh operation completes.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Asynchronous wrapper for inventory query. This will perform an inventory query as described in
     * {@link #queryInventory}, but will do so asynchronously and call back the specified listener
     * upon completion. This method is safe to call from a UI thread.
     *
     * @param querySkuDetails as in {@link #queryInventory}
     * @param listener The listener to notify when the refresh operation completes.
     */
    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * Asynchronous wrapper for inventory query. This will perform an inventory query as described in
     * {@link #queryInventory}, but will do so asynchronously and call back the specified listener
     * upon completion. This method is safe to call from a UI thread.
     *
     * @param querySkuDetails as in {@link #queryInventory}
     * @param moreSkus as in {@link #queryInventory}
     * @param listener The listener to notify when the refresh operation completes.
     */
    public void queryInventoryAsync(
            final boolean querySkuDetails,
            final List<String> moreSkus,
            final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Created before the thread starts, so the listener is always delivered on the main
        // looper, whichever thread called this.
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            // When billing isn't set up, the queue is advanced here and the listener is never
            // called. Callers get no result in that case.
            checkSetupDone("queryInventory");
        } catch (IllegalStateException e) {
            mCallQueue.callNext();
            return;
        }
        // Throws IabAsyncInProgressException to the caller when another operation holds the flag.
        // No thread is started then.
        flagStartAsync("refresh inventory");
        (new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        IabResult result = new IabResult(BillingResponseCode.OK, "Inventory refresh successful.");
                        // On failure inv stays null, so listeners must check result before reading
                        // the inventory.
                        Inventory inv = null;
                        try {
                            // Runs on its own thread because queryInventory() blocks on
                            // CountDownLatch waits until the billing callbacks arrive.
                            inv = queryInventoryItem(querySkuDetails, moreSkus);
                        } catch (IabException ex) {
                            result = ex.getResult();
                        }
                        // The flag is released before the listener is posted because some
                        // listeners start another async operation from inside the callback. The
                        // subscription pre-check, for example, launches a purchase flow.
                        flagEndAsync();

                        final IabResult result_f = result;
                        final Inventory inv_f = inv;
                        // With a null listener the result is dropped, and nothing calls callNext()
                        // for this query.
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onQueryInventoryFinished(result_f, inv_f);
                                }
                            });
                        }
                    }
                })).start();
    }

    /**
     * Queries subscriptions. This will only query subscriptions.
     *
     * @param listener The listener to notify when the refresh operation completes.
     */
    public void querySubscriptionAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        querySubscriptionAsync(true, null, listener);
    }

    /**
     * Queries subscriptions. This will only query subscriptions.
     *
     * @param querySkuDetails as in {@link #queryInventory}
     * @param listener The listener to notify when the refresh operation completes.
     */
    public void querySubscriptionAsync(boolean querySkuDetails,
                                       QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        querySubscriptionAsync(querySkuDetails, null, listener);
    }

    /**
     * Queries subscriptions. This will only query subscriptions.
     *
     * @param querySkuDetails as in {@link #queryInventory}
     * @param moreSkus as in {@link #queryInventory}
     * @param listener The listener to notify when the refresh operation completes.
     */
    public void querySubscriptionAsync(
            final boolean querySkuDetails,
            final List<String> moreSkus,
            final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            checkSetupDone("querySubscription");
        } catch (IllegalStateException e) {
            mCallQueue.callNext();
            return;
        }
        // Shares the single async flag, so a subscription query can't overlap an in-app query, a
        // purchase flow or a consume.
        flagStartAsync("refresh inventory");
        (new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        IabResult result = new IabResult(BillingResponseCode.OK, "Inventory refresh successful.");
                        Inventory inv = null;
                        try {
                            inv = queryInventorySubs(querySkuDetails, moreSkus);
                        } catch (IabException ex) {
                            result = ex.getResult();
                        }

                        flagEndAsync();

                        final IabResult result_f = result;
                        final Inventory inv_f = inv;
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onQueryInventoryFinished(result_f, inv_f);
                                }
                            });
                        }
                    }
                })).start();
    }

    /**
     * The already-set-up check throws to the caller because it sits outside the try. Any failure
     * inside the try is only logged.
     */
    private void CheckBillingSupportImpl(String signatureBase64, Runnable post_action) {
        logDebug("CheckBillingSupportImpl(): " + signatureBase64);

        if (isSetupDone) {
            throw new IllegalStateException("Billing is already set up.");
        }

        try {
            // If mBillingConnectionError is not zero, then we had an error
            // in the previous usage of billingClient. We need to
            // reset it and call again.
            if (mBillingConnectionError != 0) {
                billingClient = null;
            }
            if (billingClient == null) {
                mBillingConnectionError = 0;
                // enablePendingPurchases() is what lets PENDING purchases be delivered. The
                // listener is this object, so all purchase updates land in onPurchasesUpdated().
                billingClient =
                        BillingClient.newBuilder(ClawActivityCommon.mActivity)
                                .setListener(this)
                                .enablePendingPurchases()
                                .build();
            }
            // Signature verification
            this.signatureBase64 = signatureBase64;
            // Start set up
            billingClient.startConnection(
                    new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            logDebug("Billing service connected.");
                            // Only these four codes mark the connection as failed. Any other code,
                            // OK included, continues to the success path.
                            switch (billingResult.getResponseCode()) {
                                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                    mBillingConnectionError = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
                                    break;
                                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                    mBillingConnectionError = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
                                    break;
                                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                                    mBillingConnectionError = BillingClient.BillingResponseCode.DEVELOPER_ERROR;
                                    break;
                                case BillingClient.BillingResponseCode.ERROR:
                                    mBillingConnectionError = BillingClient.BillingResponseCode.ERROR;
                                    break;
                            }
                            // On failure the queue stays disabled and queued calls wait. The
                            // stored code makes the next attempt rebuild the client.
                            if (mBillingConnectionError != 0) {
                                // Notify Game - billing not supported on this device.
                                nativeOnPurchaseSupport(/* supported */ false);
                                return;
                            }
                            // Set before the Game is notified, so calls it makes from
                            // nativeOnPurchaseSupport() pass checkSetupDone() and IsAvailable().
                            isSetupDone = true;
                            mIsInAppBillingSupported = true;

                            // Notify Game - billing supported on this device.
                            nativeOnPurchaseSupport(mIsInAppBillingSupported);

                            // Check whether subscriptions are supported.
                            BillingResult subsSupportResult = billingClient.isFeatureSupported(
                                    BillingClient.FeatureType.SUBSCRIPTIONS);
                            if (subsSupportResult.getResponseCode() == BillingResponseCode.OK) {
                                areSubscriptionsSupported = true;
                            } else {
                                areSubscriptionsSupported = false;
                                logDebug("Subscriptions NOT AVAILABLE. Response: " +
                                        subsSupportResult.getDebugMessage()
                                );
                            }
                            // Let's query purchases if the Game has requested it.
                            // Then enable the method calls to play store.
                            if (mQueryInventoryRequested) {
                                mQueryInventoryRequested = false;
                                CheckPendingTransactionsImpl();
                            }
                            // Enabling runs the queue head, which may be an entry that was running
                            // when the connection dropped.
                            mCallQueue.setEnabled(true);
                            if (post_action != null) {
                                post_action.run();
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            // Disabling the queue holds queued calls until the reconnect below
                            // succeeds. The reconnect starts at once, with no delay between
                            // attempts.
                            isSetupDone = false;
                            mIsInAppBillingSupported = false;

                            // Notify Game - billing not supported on this device.
                            nativeOnPurchaseSupport(mIsInAppBillingSupported);
                            mCallQueue.setEnabled(false);

                            // Let's set up a new connection.
                            CheckBillingSupportImpl(signatureBase64, post_action);
                        }
                    }
            );
        }
        catch (Exception e) {
            logError("Error while initializing billing: " + e.getMessage());
        }
    }

    private void CheckSubscriptionImpl(final String product) {
        logDebug("CheckSubscriptionImpl()");

        mCallQueue.enqueue(
                // Anonymous runnable can only access final local and member variables
                new Runnable() {
                    @Override
                    public void run() {
                        QueryInventoryFinishedListener subscriptionCheckListener =
                                new QueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(IabResult result,
                                                                         Inventory inventory) {
                                        logDebug("Query subscription finished.");

                                        // Is it a failure?
                                        if (result.isFailure()) {
                                            logError("Failed to query subscription: " + result);
                                            mCallQueue.callNext();
                                            return;
                                        }

                                        logDebug("Query subscription was successful.");

                                        // Do we have the active subscriptions?
                                        Purchase purchase = inventory.getPurchase(product);
                                        logDebug(product + " subscription status: "+
                                               (purchase != null)
                                        );

                                        // The purchase token is null when the subscription isn't
                                        // owned.
                                        String purchaseToken = purchase == null ? null : purchase.getPurchaseToken();
                                        nativeOnSubscriptionStatus(product, purchase != null,
                                                                        purchaseToken);

                                        // End the chain of async actions.
                                        mCallQueue.callNext();
                                    }
                                };

                        try {
                            // If setup isn't done, querySubscriptionAsync() advances the queue
                            // itself and this listener never runs.
                            querySubscriptionAsync(subscriptionCheckListener);
                        } catch (IabAsyncInProgressException e) {
                            logError("Another querySubscriptionAsync in progress.");
                            mCallQueue.callNext();
                        }
                    }

                    @Override
                    public String toString() {
                        return "CheckSubscriptionImpl()";
                    }
                }
        );
    }

    private void CheckPendingTransactionsImpl() {
        logDebug("CheckPendingTransactionsImpl()");

        // Enqueue a runnable to query inventory, ignore SKU details.

        final QueryInventoryFinishedListener pendingPurchasesListener =
                new QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result,
                                                         Inventory inventory) {
                        logDebug("Query inventory finished (pending purchases).");

                        // Is it a failure?
                        if (result.isFailure()) {
                            logError("Failed to query inventory: " + result);
                            mCallQueue.callNext();
                            return;
                        }

                        logDebug("Query inventory was successful.");

                        ArrayList<Purchase> purchases = new ArrayList<Purchase>();

                        // Go through all the products we've got unconsumed
                        // purchases for.
                        List<Purchase> ownedPurchases = inventory.getAllPurchases();
                        for (Purchase purchase : ownedPurchases) {
                            String sku = purchase.getSkus().get(0);
                            // Pending purchases go through processPurchases(), which records them
                            // for token lookup and reports them as delayed.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                purchases.add(purchase);
                            }
                            else if (!nativeIsNonConsumable(sku)) {
                                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                                String profile_id = accountIdentifiers.getObfuscatedProfileId();
                                String account_id = accountIdentifiers.getObfuscatedAccountId();
                                // On this path the Game always receives "" rather than null for
                                // missing profile or account ids.
                                if (profile_id == null) {
                                    profile_id = "";
                                }
                                if (account_id == null) {
                                    account_id = "";
                                }
                                updatedPurchasesList.add(purchase);
                                nativeOnPurchasePending(
                                        sku,
                                        1,
                                        purchase.getPurchaseToken(),
                                        purchase.getOrderId(),
                                        profile_id,
                                        account_id
                                );
                            }
                        }

                        if (!purchases.isEmpty()) {
                            processPurchases(purchases);
                        }
                        // End the chain of async actions.
                        mCallQueue.callNext();
                    }
                };

        mCallQueue.enqueue(
                // Anonymous runnable can only access final local and member variables
                new Runnable() {
                    @Override
                    public void run() {
                        // When the client isn't ready, the flag makes the next successful
                        // connection enqueue this check again.
                        if (billingClient.isReady()) {
                            logDebug("Billing service is valid.");
                            mQueryInventoryRequested = false;
                            try {
                                // Passing false skips SKU details, since only ownership and state
                                // are needed here.
                                queryInventoryAsync(false, pendingPurchasesListener);
                            } catch (IabAsyncInProgressException e) {
                                logError("Another queryInventoryAsync in progress.");
                                mCallQueue.callNext();
                            }
                        }
                        else {
                            logDebug("BillingClient is NOT ready.");
                            mQueryInventoryRequested = true;
                            // Hopefully, when the service connect we'll call
                            // this again.
                            mCallQueue.callNext();
                        }
                    }

                    @Override
                    public String toString() {
                        return "CheckPendingTransactionsImpl()";
                    }
                }
        );
    }

    // Product purchase flow methods

    private void PurchaseProductImpl(final String product, final int quantity, final String profile_id, final String account_id) {
        logInfo("PurchaseProductImpl(): " + product + " quantity: " + quantity);

        // Enqueue a runnable to complete the purchase.
        mCallQueue.enqueue(
                // Anonymous runnable can only access final local and member variables
                new Runnable() {

                    @Override
                    public String toString() {
                        return "PurchaseProductImpl(): " + product + " quantity: " +
                                quantity + " profile_id: " + profile_id + " account_id: " + account_id;
                    }

                    @Override
                    public void run() {
                        try {
                            launchPurchaseFlow(ClawActivityCommon.mActivity, product,
                                    profile_id, account_id);
                        } catch (IabAsyncInProgressException e) {
                            logError("Another launchPurchaseFlow in progress.");
                            mCallQueue.callNext();
                        }
                    }
                }
        );
    }

    private void launchPurchaseFlow(AppCompatActivity act, final String sku)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, "", "");
    }

    private void launchPurchaseFlow(AppCompatActivity act, final String sku,
                                    final String profile_id, final String account_id)
            throws IabAsyncInProgressException {
        // TODO: Add support for upgrading/downgrading subscriptions
        // oldSkus.
        launchPurchaseFlow(act, sku, BillingClient.SkuType.INAPP, profile_id, account_id);
    }

    private void launchSubscriptionPurchaseFlow(AppCompatActivity act, final String sku)
            throws IabAsyncInProgressException {
        launchSubscriptionPurchaseFlow(act, sku, "", "");
    }

    private void launchSubscriptionPurchaseFlow(AppCompatActivity act, final String sku,
                                                final String profile_id, final String account_id)
            throws IabAsyncInProgressException {
        // TODO: Add support for upgrading/downgrading subscriptions
        // oldSkus.
        launchPurchaseFlow(act, sku, BillingClient.SkuType.SUBS, profile_id, account_id);
    }

    /**
     * Holds the async flag from flagStartAsync() until onPurchasesUpdated() releases it. No
     * purchase callback follows an early exit, so every early exit below releases the flag and
     * advances the queue itself.
     */
    private void launchPurchaseFlow(
            AppCompatActivity act,
            final String sku,
            final String itemType,
            final String profile_id, 
            final String account_id
        )
            throws IabAsyncInProgressException {
        // Check for billing setup. If we're not set up, we're not ready to start the purchase flow.
        try {
            checkSetupDone("launchPurchaseFlow");
        } catch (IllegalStateException e) {
            // When billing is not set up, the queue moves on without any native callback, so the
            // Game hears nothing about this purchase.
            mCallQueue.callNext();
            return;
        }

        // Make asynchronous call with error checking.
        flagStartAsync("launchPurchaseFlow");
        // Register the flow's SKU, which onPurchasesUpdated() reports when no purchase list comes.
        mPurchaseSku = sku;

        // Subscription support was recorded at connection time in onBillingSetupFinished().
        if (itemType.equals(BillingClient.SkuType.SUBS) && !areSubscriptionsSupported) {
            logError("Unable to buy item, Error response: " + IabResult.getResponseDesc(-1009));
            flagEndAsync();
            mCallQueue.callNext();
            return;
        } 

        try {
            // getSkuDetailsForGivenSku() blocks this thread until the details answer arrives. It
            // returns null for a failed query or when no details come back.
            logDebug("Launching billing flow for " + sku + ".");
            // Get the SkuDetails.
            SkuDetails skuDetails = getSkuDetailsForGivenSku(itemType, sku);

            // Construct the purchase flow parameters.
            // Set the SKU Details and proceed with launching the billing flow.
            if (skuDetails != null) {
                final BillingFlowParams.Builder flowParams =
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                // Null or empty ids are left off the flow params. launchPurchaseFlow(act, sku)
                // passes "" for both.
                if (profile_id != null && !profile_id.isEmpty())
                    flowParams.setObfuscatedProfileId(profile_id);
                if (account_id != null && !account_id.isEmpty())
                    flowParams.setObfuscatedAccountId(account_id);
                BillingResult billingResult = billingClient.launchBillingFlow(act, flowParams.build());
                // On OK the flow continues asynchronously, and onPurchasesUpdated() then releases
                // the flag and advances the queue.
                if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                    logError("Unable to buy item, Error response: " +
                            IabResult.getResponseDesc(billingResult.getResponseCode()));
                    flagEndAsync();
                    mCallQueue.callNext();
                }
            } else {
                logError("Unable to buy item, null SkuDetails for given sku.");
                flagEndAsync();
                mCallQueue.callNext();
            }
        } catch (NullPointerException e) {
            // Both caught exceptions end like a failed launch: the flag is released, the queue
            // advanced, and no native callback sent.
            logError("Failed to send intent while launching purchase flow for sku " + sku);
            e.printStackTrace();
            flagEndAsync();
            mCallQueue.callNext();
        } catch (InterruptedException e) {
            logError("InterruptedException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            flagEndAsync();
            mCallQueue.callNext();
        }
    }

    // Checks that setup was done; if not, throws an exception.
    private void checkSetupDone(String operation) {
        if (!isSetupDone) {
            logError("Illegal state for operation (" + operation + "): BillingClient is not set up.");
            throw new IllegalStateException(
                    "BillingClient is not set up. Can't perform operation: " + operation);
        }
    }

    private void PurchaseSubscriptionImpl(final String subscription) {
        logInfo("PurchaseSubscriptionImpl(): " + subscription);

        mCallQueue.enqueue(

                // Anonymous runnable can only access final local and member variables
                new Runnable() {

                    @Override
                    public String toString() {
                        return "PurchaseSubscriptionImpl(): " + subscription;
                    }

                    @Override
                    public void run() {
                        // Check if the subscription is owned already.
                        QueryInventoryFinishedListener preSubscriptionPurchaseCheckListener =
                                new QueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(IabResult result,
                                                                         Inventory inventory) {
                                        logDebug("Pre-purchase subscription check finished.");

                                        // Do we have the active subscriptions?
                                        Purchase purchase = inventory == null ? null : inventory.getPurchase(subscription);
                                        String purchaseToken = purchase == null ? null : purchase.getPurchaseToken();
                                        logDebug("Pre-purchase subscription check status: "+
                                                        (purchase != null));

                                        // Is the subscription owned?
                                        if (purchase != null) {
                                            // An owned subscription not yet acknowledged is
                                            // completed through handlePurchasedTransaction()
                                            // rather than bought again.
                                            if (purchase.isAcknowledged()) {
                                                String sku = purchase.getSkus().get(0);
                                                nativeOnSubscriptionAlreadyOwned(sku, purchaseToken);
                                                mCallQueue.callNext();
                                            } else {
                                                // Handle any incomplete handshake.
                                                handlePurchasedTransaction(purchase);
                                            }
                                            return;
                                        }

                                        // Subscription was not owned. Proceed with purchase.
                                        // Register subscription
                                        mPurchaseSubscriptionSku = subscription;

                                        try {
                                            // Starts the flow from inside the query callback. This
                                            // is possible because the query released the async
                                            // flag before posting the callback.
                                            launchSubscriptionPurchaseFlow(ClawActivityCommon.mActivity, mPurchaseSubscriptionSku);
                                        } catch (IabAsyncInProgressException e) {
                                            logError("Another launchSubscriptionPurchaseFlow in progress.");
                                            mCallQueue.callNext();
                                        }
                                    }
                                };

                        try {
                            // Ownership is checked first so an owned subscription is never bought
                            // again through this path.
                            querySubscriptionAsync(preSubscriptionPurchaseCheckListener);
                        } catch (IabAsyncInProgressException e) {
                            logError("Another querySubscriptionAsync in progress.");
                            mCallQueue.callNext();
                        }
                    }
                }
        );
    }

    // Restore Product purchases.

    private void restorePurchases() {
        logDebug("restorePurchases()");

        // Enqueue a runnable to query inventory, ignore SKU details.

        final QueryInventoryFinishedListener queryInventoryForRestoringPurchasesListener =
                new QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result,
                                                         Inventory inventory) {
                        logDebug("Query inventory finished (restore purchases).");

                        // Is it a failure?
                        if (result.isFailure()) {
                            logError("Failed to query inventory: " + result);
                            mCallQueue.callNext();
                            return;
                        }

                        logDebug("Query inventory was successful.");

                        ArrayList<Purchase> purchases = new ArrayList<Purchase>();

                        // Go through all the products we've got unconsumed
                        // purchases for.
                        List<Purchase> ownedPurchases = inventory.getAllPurchases();
                        for (Purchase purchase : ownedPurchases) {
                            String sku = purchase.getSkus().get(0);
                            // Consumables and subscriptions are reported as pending whatever their
                            // purchase state.
                            if (!nativeIsNonConsumable(sku)) {
                                // Notify the Game.
                                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                                String profile_id = accountIdentifiers.getObfuscatedProfileId();
                                String account_id = accountIdentifiers.getObfuscatedAccountId();
                                if (profile_id == null) {
                                    profile_id = "";
                                }
                                if (account_id == null) {
                                    account_id = "";
                                }
                                updatedPurchasesList.add(purchase);
                                nativeOnPurchasePending(
                                        purchase.getSkus().get(0),
                                        1,
                                        purchase.getPurchaseToken(),
                                        purchase.getOrderId(),
                                        profile_id, account_id
                                );
                            }
                            else {
                                // We call a different native function here depending on
                                // the status of the purchase.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                    // Pending non-consumables go through processPurchases() and
                                    // are reported as delayed. Purchased ones are reported as
                                    // restored.
                                    purchases.add(purchase);
                                }
                                else {
                                    AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                                    String profile_id = accountIdentifiers.getObfuscatedProfileId();
                                    String account_id = accountIdentifiers.getObfuscatedAccountId();
                                    if (profile_id == null) {
                                        profile_id = "";
                                    }
                                    if (account_id == null) {
                                        account_id = "";
                                    }
                                    nativeOnPurchaseRestore(
                                            sku,
                                            1,
                                            purchase.getPurchaseToken(),
                                            purchase.getOrderId(),
                                            profile_id,
                                            account_id
                                    );
                                }
                            }
                        }

                        if (!purchases.isEmpty()) {
                            processPurchases(purchases);
                        }
                        // End the chain of async actions.
                        mCallQueue.callNext();
                    }
                };

        mCallQueue.enqueue(
                // Anonymous runnable can only access final local and member variables
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            queryInventoryAsync(false, queryInventoryForRestoringPurchasesListener);
                        } catch (IabAsyncInProgressException e) {
                            logError("Another queryInventoryAsync in progress.");
                            mCallQueue.callNext();
                        }
                    }

                    @Override
                    public String toString() {
                        return "restorePurchases()";
                    }
                }
        );
    }

    // Query Product info

    private void queryProducts(final String[] skus) {

        final QueryInventoryFinishedListener queryFinishedListener =
                new QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result,
                                                         Inventory inventory) {
                        // The Game always gets a Begin/End pair, empty on failure, so it can tell
                        // the query finished.
                        if (result.isFailure()) {
                            // Unable to fetch product information.
                            // Let's notify the Game with an empty list.
                            nativeOnQueriedProductsBegin();
                            nativeOnQueriedProductsEnd();
                            mCallQueue.callNext();
                        } else {
                            nativeOnQueriedProductsBegin();
                            String priceText;
                            // querySkuDetails() also requested details for owned in-app SKUs, so
                            // entries can appear that skus did not list.
                            List<String> details_list = inventory.getAllSkus();

                            for (String sku : details_list) {
                                // getPrice() is the store's formatted price text.
                                // getPriceAmountMicros() is the price times 1,000,000, so 1.99
                                // gives 1990000.
                                priceText = inventory.getSkuDetails(sku).getPrice();
                                nativeOnQueriedProductsEntry(
                                        sku,
                                        inventory.getSkuDetails(sku).getTitle(),
                                        inventory.getSkuDetails(sku).getDescription(),
                                        priceText,
                                        inventory.getSkuDetails(sku).getPriceAmountMicros(),
                                        inventory.getSkuDetails(sku).getPriceCurrencyCode());
                            }
                            nativeOnQueriedProductsEnd();
                            mCallQueue.callNext();
                        }
                    }
                };

        // Enqueue a runnable to query products
        mCallQueue.enqueue(
                // Anonymous runnable can only access final local and member variables
                new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Passing true asks for SKU details of skus. Duplicates are removed in
                            // querySkuDetails().
                            queryInventoryAsync(true, Arrays.asList(skus), queryFinishedListener);
                        }
                        catch (IabAsyncInProgressException e) {
                            logError("Another queryInventoryAsync in progress.");
                        }
                    }

                    @Override
                    public String toString() {
                        return "queryProducts()";
                    }
                }
        );
    }

    // Consume Product

    private void consumeProduct(final String sku, final String token, final String orderId) {

        // Enqueue a runnable to consume the purchase
        mCallQueue.enqueue(
                // Anonymous runnable can only access final local and member variables
                new Runnable() {

                    @Override
                    public String toString() {
                        return "consumeProduct(): productId = " + sku + ", " +
                                "token = " + token + ", orderId = " + orderId;
                    }

                    @Override
                    public void run() {
                        // Only purchases that passed through processPurchases() or were reported
                        // pending in this process can be found. The list is only appended to,
                        // never cleared.
                        Purchase purchase = getUpdatedPurchaseWithToken(token);
                        if (purchase == null) {
                            logError("Can't consume purchase. " +
                                    "Didn't find any purchase with token: " + token);
                            mCallQueue.callNext();
                            return;
                        }
                        // For a consumable, the queue moves on from onConsumeResponse().
                        handlePurchasedTransaction(purchase);
                    }
                }
        );
    }

    private Purchase getUpdatedPurchaseWithToken(String token) {
        // First match wins, so if a token was recorded twice, the older Purchase object is
        // returned.
        for (Purchase recentPurchase : updatedPurchasesList) {
            if (TextUtils.equals(recentPurchase.getPurchaseToken(), token)) {
                return recentPurchase;
            }
        }
        return null;
    }

    // Queries inventory. Should be called on a worker thread.
    // @param itemType ITEM_TYPE_INAPP or ITEM_TYPE_SUBS
    // @param querySkuDetails if true, SKU details (price, description, etc) will be queried as well
    //     as purchase information.
    // @param moreSkus additional SKUs to query information on, regardless of ownership. Ignored if
    //     null or if querySkuDetails is false.
    // @throws IabException if a problem occurs while refreshing the inventory.
    private Inventory queryInventory(@BillingClient.SkuType String itemType, boolean querySkuDetails,
                                     List<String> moreSkus) throws IabException {
        Inventory inv = null;
        int r;
        try {
            // An unset client surfaces as an IabException with -1002, like the other caught
            // exceptions. Callers get a failed result instead of a thrown IllegalStateException.
            checkSetupDone("queryInventory: " + itemType);
            inv = new Inventory();
            // Owned purchases are read first because querySkuDetails() adds their SKUs to the
            // details request.
            r = queryPurchases(inv, itemType);
            if (r != BillingResponseCode.OK) {
                throw new IabException(r, "Error refreshing inventory (querying owned items).");
            }

            if (querySkuDetails) {
                r = querySkuDetails(itemType, inv, moreSkus);
                if (r != BillingResponseCode.OK) {
                    throw new IabException(r, "Error refreshing inventory (querying prices of items).");
                }
            }
        } catch (RemoteException e) {
            // RemoteException maps to -1001. Every other caught exception maps to -1002.
            throw new IabException(-1001,
                    "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(-1002,
                    "Error parsing JSON response while refreshing inventory.", e);
        } catch (NullPointerException e) {
            throw new IabException(-1002,
                    "NullPointerException while refreshing inventory.", e);
        } catch (InterruptedException e) {
            throw new IabException(-1002,
                    "InterruptedException while refreshing inventory.", e);
        } catch (IllegalStateException e) {
            throw new IabException(-1002,
                    "IllegalStateException while refreshing inventory.", e);
        }
        return inv;
    }

    private int queryPurchases(Inventory inv, String itemType)
            throws InterruptedException {

        // Query purchases
        logDebug("Querying owned items, item type: " + itemType);
        logDebug("Package name: " + ClawActivityCommon.mActivity.getPackageName());
        boolean verificationFailed = false;

        // Returns SERVICE_UNAVAILABLE without querying when the client isn't connected.
        if (!billingClient.isReady()) {
            logError("getPurchases() failed: service unavailable.");
            return BillingResponseCode.SERVICE_UNAVAILABLE;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final BillingResult.Builder resultBuilder = BillingResult.newBuilder();
        final List<Purchase> purchaseDataList = new ArrayList<Purchase>();

        // Wait for the asynchronous query to finish; we are on a worker thread.
        billingClient.queryPurchasesAsync(
                itemType,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                        List<Purchase> purchases) {
                        resultBuilder.setResponseCode(billingResult.getResponseCode());
                        resultBuilder.setDebugMessage(billingResult.getDebugMessage());
                        purchaseDataList.addAll(purchases);
                        latch.countDown();
                    }
                });

        // There is no timeout, so this worker thread waits until the listener counts down. This
        // must never run on the thread that delivers the billing callbacks.
        latch.await();
        final BillingResult result = resultBuilder.build();
        final int response = result.getResponseCode();
        logDebug("Owned items response: " + response);

        if (response != BillingResponseCode.OK) {
            logDebug("getPurchases() failed: " + IabResult.getResponseDesc(response)
                    + " Debug message:"
                    + result.getDebugMessage());
            return response;
        }

        logDebug("Owned items array size: ownedSkus: "
                + " purchaseDataList: "
                + purchaseDataList.size());

        for (int i = 0; i < purchaseDataList.size(); ++i) {
            Purchase purchase = purchaseDataList.get(i);
            String purchaseData = purchase.getOriginalJson();
            String signature = purchase.getSignature();
            final String sku = purchase.getSkus().get(0);

            // For each sku, we have
            // 1. sku id - we have that on purchase.getSkus().get(0);
            // 2. state of purchase - we have that on purchase.getPurchaseState()
            // state of purchase. 1 = purchased. 2 = pending/delayed
            // 3. Purchase Token - we have that on purchase.getPurchaseToken(); (purchaseToken)
            // 4. order number (purchase.getOrderId()) (orderId)

            // Verify signature.
            if (!Security.verifyPurchase(signatureBase64, purchaseData, signature)) {
                logWarn("Purchase signature verification **FAILED**. Not adding item.");
                logDebug("   Purchase data: " + purchaseData);
                logDebug("   Signature: " + signature);
                verificationFailed = true;
                continue;
            }

            // Fill data structure
            logDebug("Sku is owned: " + sku);

            // Add purchased and pending purchases to the inventory object.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // A purchase with an empty token is still recorded.
                if (TextUtils.isEmpty(purchase.getPurchaseToken())) {
                    logWarn("BUG: empty/null token!");
                    logDebug("Purchase data: " + purchaseData);
                }
                // Record ownership and token
                inv.addPurchase(purchase);
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                inv.addPurchase(purchase);
            }
            else {
                // Purchases in any other state are logged and left out of the inventory.
                logError("processPurchases: Error - Purchase " + sku +
                        "in unspecified state. JSON: " + purchase.getOriginalJson());
             }
        }

        return verificationFailed ? -1003 : BillingResponseCode.OK;
    }

    private int querySkuDetails(@BillingClient.SkuType String itemType, Inventory inv,
                                List<String> moreSkus) throws RemoteException, JSONException,
            NullPointerException, InterruptedException {

        logDebug("Querying SKU details.");
        // Owned SKUs come first, and moreSkus are appended without duplicates. For example, owned
        // [a] with moreSkus [a, b] gives [a, b].
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.addAll(inv.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }

        // With nothing to ask for, no request is made and the inventory gets no details.
        if (skuList.size() == 0) {
            logDebug("queryPrices: nothing to do because there are no SKUs.");
            return BillingResponseCode.OK;
        }

        int result_code;
        final CountDownLatch latch = new CountDownLatch(1);
        final BillingResult.Builder resultBuilder = BillingResult.newBuilder();
        final List<SkuDetails> skuDetailsResultList = new ArrayList<SkuDetails>();

        SkuDetailsParams.Builder querySkuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        querySkuDetailsParamsBuilder.setSkusList(skuList).setType(itemType);
        
        billingClient.querySkuDetailsAsync(
            querySkuDetailsParamsBuilder.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                List<SkuDetails> skuDetailsList) {
                    resultBuilder.setResponseCode(billingResult.getResponseCode());
                    resultBuilder.setDebugMessage(billingResult.getDebugMessage());
                    skuDetailsResultList.addAll(skuDetailsList);
                    latch.countDown();
                }
            });

        // Same unbounded wait as in queryPurchases().
        latch.await();
        final BillingResult result = resultBuilder.build();
        result_code = result.getResponseCode();

        if (result_code != BillingResponseCode.OK) {
            logDebug("getSkuDetails() failed: " + IabResult.getResponseDesc(result_code)
                    + " Debug message:"
                    + result.getDebugMessage());
            return result_code;
        }

        for (SkuDetails details : skuDetailsResultList) {
            logDebug("Got sku details: " + details);
            inv.addSkuDetails(details);
        }
        return BillingResponseCode.OK;
    }

    private SkuDetails getSkuDetailsForGivenSku(@BillingClient.SkuType String itemType, String productId)
        throws NullPointerException, InterruptedException {
        logDebug("Querying SKU details.");
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(productId);

        if (skuList.size() == 0) {
            logDebug("getSkuDetailsForGivenSku: nothing to do because SKU param given.");
            return null;
        }

        // Results
        int result_code;
        final CountDownLatch latch = new CountDownLatch(1);
        final BillingResult.Builder resultBuilder = BillingResult.newBuilder();
        final List<SkuDetails> skuDetailsResultList = new ArrayList<SkuDetails>();

        SkuDetailsParams.Builder querySkuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        querySkuDetailsParamsBuilder.setSkusList(skuList).setType(itemType);
        
        billingClient.querySkuDetailsAsync(
            querySkuDetailsParamsBuilder.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                List<SkuDetails> skuDetailsList) {
                    resultBuilder.setResponseCode(billingResult.getResponseCode());
                    resultBuilder.setDebugMessage(billingResult.getDebugMessage());
                    skuDetailsResultList.addAll(skuDetailsList);
                    latch.countDown();
                }
            });

        latch.await();
        final BillingResult result = resultBuilder.build();
        result_code = result.getResponseCode();

        if (result_code != BillingResponseCode.OK) {
            logDebug("getSkuDetails() failed: " + IabResult.getResponseDesc(result_code)
                    + " Debug message:"
                    + result.getDebugMessage());
            return null;
        }

        // Only one SKU was requested, so the first entry is the answer. An empty list means no
        // details came back for itemType.
        if (!skuDetailsResultList.isEmpty()) {
            return skuDetailsResultList.get(0);
        } else {
            return null;
        }
    }

    // Completes a purchased transaction: non-consumables are reported to the Game
    // right away, subscriptions are reported as bought, both then acknowledged, and
    // consumables are consumed first (the Game is notified from onConsumeResponse()).
    // The consume or acknowledge answer moves the queue on.
    private void handlePurchasedTransaction(Purchase purchase) {
        String sku = purchase.getSkus().get(0);
        // nativeIsNonConsumable() is checked before nativeIsSubscription(). An SKU the Game marks
        // as both is therefore reported as complete, not as a subscription.
        if (!nativeIsNonConsumable(sku)) {
            if (nativeIsSubscription(sku)) {
                nativeOnSubscriptionBought(sku, purchase.getPurchaseToken());
                acknowledgePurchase(purchase);
            } else {
                // If we have a one time purchase, we can consume it.
                // Let's consume the purchase.
                try {
                    logDebug("Starting consumption.");
                    String purchaseToken = purchase.getPurchaseToken();
                    // Without a token there is nothing to consume, so the queue moves on and the
                    // Game gets no callback.
                    if (purchaseToken == null || purchaseToken.equals("")) {
                        // Can't start the next async call.
                        logError("Can't consume " + sku + ". No token.");
                        mCallQueue.callNext();
                        return;
                    }
                    final ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    // The flag is held until onConsumeResponse(), which reports to the Game and
                    // advances the queue.
                    flagStartAsync("consume");
                    billingClient.consumeAsync(consumeParams, this);
                } catch (IabAsyncInProgressException e) {
                    logError("Another async operation in progress.");
                    flagEndAsync();
                    mCallQueue.callNext();
                }
            }
        } else {
            // Notify the Game.
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            String profile_id = accountIdentifiers.getObfuscatedProfileId();
            String account_id = accountIdentifiers.getObfuscatedAccountId();
            // Missing ids become "" before reaching the Game.
            if (profile_id == null) {
                profile_id = "";
            }
            if (account_id == null) {
                account_id = "";
            }
            nativeOnPurchaseComplete(
                    purchase.getSkus().get(0),
                    1,
                    purchase.getPurchaseToken(),
                    purchase.getOrderId(),
                    profile_id, account_id
            );
            acknowledgePurchase(purchase);
        }
    }

    /**
     * Reports a PENDING purchase to the Game. Nothing is consumed or acknowledged here.
     */
    private void handleDelayedTransaction(Purchase purchase) {
        // Notify the Game.
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        String profile_id = accountIdentifiers.getObfuscatedProfileId();
        String account_id = accountIdentifiers.getObfuscatedAccountId();
        if (profile_id == null) {
            profile_id = "";
        }
        if (account_id == null) {
            account_id = "";
        }
        // We call a different native function here depending on
        // the status of the purchase.
        nativeOnPurchaseDelayed(
                purchase.getSkus().get(0),
                1,
                purchase.getPurchaseToken(),
                purchase.getOrderId(),
                profile_id, account_id
        );
    }

    // Called when a consumption finishes; reports the result to the Game.
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // Released first so the callbacks below may start the next operation.
        flagEndAsync();

        Purchase purchase = getUpdatedPurchaseWithToken(purchaseToken);

        // A consume for a token that was never recorded advances the queue without telling the
        // Game.
        if (purchase == null) {
            logError("Can't consume purchase. " +
                    "Didn't find any purchase with token: " + purchaseToken);
            // Bail out and call next in line.
            mCallQueue.callNext();
            return;
        }

        String sku = purchase.getSkus().get(0);
        String orderId = purchase.getOrderId();

        int response = billingResult.getResponseCode();
        if (response == BillingResponseCode.OK) {
            logDebug("Successfully consumed purchase: " + sku);
            // Notify the Game.
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            // Unlike the other completion paths, the profile and account ids go through without
            // the "" substitution.
            nativeOnPurchaseComplete(
                    sku,
                    1,
                    purchaseToken,
                    orderId,
                    accountIdentifiers.getObfuscatedProfileId(),
                    accountIdentifiers.getObfuscatedAccountId()
            );
        } else if (response == BillingResponseCode.USER_CANCELED) {
            logDebug("Consumption canceled: " + billingResult.getDebugMessage());
            // A canceled consumption is reported as a canceled purchase.
            nativeOnPurchaseCancel(sku, 1);
        } else if (response == BillingResponseCode.ITEM_NOT_OWNED) {
            logError("Consumption failure. Item not owned: " + billingResult.getDebugMessage());
            nativeOnPurchaseFail(sku, 1);
        } else {
            logError("Error consuming purchase: " + sku + ". " + billingResult.getDebugMessage());
            nativeOnPurchaseFail(sku, 1);
        }
        // Bail out and call next in line.
        mCallQueue.callNext();
    }

    // Process purchases from onPurchasesUpdated(). Returns true when a purchase went on to
    // handlePurchasedTransaction(), which moves the queue on.
    private boolean processPurchases(List<Purchase> purchases) {
        boolean handedOn = false;
        // Save the purchases to our local list.
        // It is used to look up purchases by token.
        updatedPurchasesList.addAll(purchases);

        for (Purchase purchase : purchases) {
            String purchaseData = purchase.getOriginalJson();
            String signature = purchase.getSignature();

            // Purchases without data or signature can't be verified, so they are skipped without a
            // callback. They were still stored above for token lookup.
            if (purchaseData == null || signature == null) {
                logError("BUG: either purchaseData or dataSignature is null" +
                        "for purchase: " + purchase.getSkus().get(0));
                continue;
            }

            logDebug("Purchase data: " + purchaseData);
            logDebug("Data signature: " + signature);

            // Verify signature.
            String sku = purchase.getSkus().get(0);
            // A failed signature is only logged, and the Game gets no callback for that purchase.
            if (!Security.verifyPurchase(signatureBase64, purchaseData, signature)) {
                logError("Purchase signature verification FAILED for sku " + sku);
                continue;
            }

            logDebug("Purchase signature successfully verified.");
            // A PURCHASED purchase is completed, either consumed or reported. A PENDING one is
            // reported as delayed. Any other state is logged.
            if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                handlePurchasedTransaction(purchase);
                handedOn = true;
            } else if (Purchase.PurchaseState.PENDING == purchase.getPurchaseState()) {
                handleDelayedTransaction(purchase);
            } else {
                logError("processPurchases: Error - Purchase " + sku +
                        "in unspecified state. JSON: " + purchase.getOriginalJson());
            }
        }
        return handedOn;
    }

    // Acknowledges a purchase unless it is already acknowledged.
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.isAcknowledged()) {
            logDebug("Purchase: " + purchase.getSkus().get(0) + "already acknowledged");
            mCallQueue.callNext();
            return; // Purchase already acknowledged.
        } else {
            try {
                logDebug("Starting acknowledgement.");
                String sku = purchase.getSkus().get(0);
                String purchaseToken = purchase.getPurchaseToken();
                if (purchaseToken == null || purchaseToken.equals("")) {
                    // Can't start the next async call.
                    logError("Can't acknowledge " + sku + ". No token.");
                    mCallQueue.callNext();
                    return;
                }
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                flagStartAsync("acknowledge");
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            } catch (IabAsyncInProgressException e) {
                logError("Another async operation in progress.");
                flagEndAsync();
                mCallQueue.callNext();
            }
        }
    }

    // Emitted when the library has acknowledged a purchase.
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Released before the null check so a missing result never leaves the flag set.
        flagEndAsync();
        logDebug("AcknowledgePurchaseResponseListener starting.");
        int responseCode;

        if (billingResult == null) {
            logError("onAcknowledgePurchaseResponse: null BillingResult");
            mCallQueue.callNext();
            return;
        }
        responseCode = billingResult.getResponseCode();
        logDebug(" onAcknowledgePurchaseResponse: responseCode: " + responseCode);
        logDebug(" onAcknowledgePurchaseResponse: Debug message: " + billingResult.getDebugMessage());
        // A failed acknowledgement is only logged, and the queue moves on either way.
        if (responseCode != BillingResponseCode.OK) {
            logError("onAcknowledgePurchaseResponse: Billing response not ok: " + billingResult.getDebugMessage());
        }
        // Proceed with our business.
        mCallQueue.callNext();
    }

    private void onFailedPurchase(final String sku, final int error_code) {
        // Subscriptions get their own fail callback, which carries no code.
        if (nativeIsSubscription(sku)) {
            nativeOnSubscriptionFail(sku);
        } else {
            nativeOnPurchaseFail(sku, error_code);
        }
    }

    private void onCanceledPurchase(final String sku, final int error_code) {
        if (nativeIsSubscription(sku)) {
            nativeOnSubscriptionCancel(sku);
        } else {
            nativeOnPurchaseCancel(sku, error_code);
        }
    }

    protected void onCreate() {
        logInfo("onCreate()");

        // Connects only when CheckBillingSupport() has already supplied a key. Otherwise the first
        // connection waits for that call.
        if (sPublicKey != null) {
            CheckBillingSupportImpl(sPublicKey, null);
        }
    }

    protected void onDestroy() {
        logInfo("Destroying billing client.");
        billingClient.endConnection();
    }

    @Override
    public void onActivityCreate() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onActivityStart() {
    }

    @Override
    public void onActivityResume() {
        logInfo("onActivityResume()");
        // When the client has dropped, this reconnects and asks for a pending-transactions check
        // once the client is ready.
        if (!billingClient.isReady()) {
            mQueryInventoryRequested = true;
            CheckBillingSupportImpl(sPublicKey, null);
        }
    }

    @Override
    public void onActivityPause() {
        logInfo("onActivityPause()");
    }

    @Override
    public void onActivityStop() {
    }

    @Override
    public void onActivityRestart() {
    }

    @Override
    public void onActivityDestroy() {
    }

    /**
     * Thrown when another asynchronous operation is already in progress.
     */
    private static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    // A queue of runnables that are run on the UI thread one after another.
    // The next runnable is started by callNext().
    private class RunOnUiThreadQueue {

        /**
         * The head of mQueue is the entry currently running, and it stays queued until callNext()
         * removes it. Every entry, or the callback it starts, must end in exactly one callNext().
         * Without one the queue stalls. An extra call removes the following entry early and starts
         * the one after it.
         */
        private LinkedList<Runnable> mQueue = new LinkedList<Runnable>();
        private boolean mEnabled = false;

        public void setEnabled(boolean enabled) {
            logDebug("RunOnUiThreadQueue.setEnabled(" + enabled + ")");

            // Only a change from false to true starts work. It re-runs the current head, which may
            // already have run before the queue was disabled. Repeated setEnabled(true) calls
            // don't start it twice.
            if (enabled != mEnabled) {
                mEnabled = enabled;
                if (mEnabled) {
                    call(mQueue.peek());
                }
            }
        }

        public void callNext() {
            logDebug("RunOnUiThreadQueue.callNext()");
            // While disabled, callNext() leaves the head in place. An entry whose callback arrives
            // during a disconnect therefore runs again when setEnabled(true) follows.
            if (mEnabled) {
                mQueue.poll();
                call(mQueue.peek());
            }
        }

        public void enqueue(Runnable r) {
            logDebug("RunOnUiThreadQueue.enqueue():" + r);
            mQueue.offer(r);
            if (mEnabled) {
                // A size of 1 after offer() means nothing was running, so the new entry starts at
                // once. Otherwise it waits for callNext().
                if (mQueue.size() == 1) {
                    call(mQueue.peek());
                }
            }
        }

        private void call(Runnable r) {
            logDebug("RunOnUiThreadQueue.call():" + r);
            if (r != null) {
                // runOnUiThread() runs the runnable immediately when called on the UI thread, so
                // an entry can start inside enqueue() or callNext() before those return.
                ClawActivityCommon.mActivity.runOnUiThread(r);
            }
        }

        @SuppressWarnings("unused")
        private void print() {
            StringBuilder s = new StringBuilder();
            s.append("RunOnUiThreadQueue.print():\n");

            Iterator<Runnable> it = mQueue.iterator();
            while (it.hasNext()) {
                s.append("\t" + it.next() + "\n");
            }

            logDebug(s.toString());
        }
    }

    /**
     * Flags the beginning of an asynchronous operation.
     *
     * @param operation A descriptive name for the operation.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Purchase flow, consume, acknowledge and both inventory queries all share this one flag.
        // Only one of them can be in progress at a time.
        synchronized (asyncInProgressLock) {
            if (isAsyncInProgress) {
                throw new IabAsyncInProgressException(
                        "Can't start async operation ("
                                + operation
                                + ") because another async operation ("
                                + currentAsyncOperation
                                + ") is in progress.");
            }
            currentAsyncOperation = operation;
            isAsyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    /**
     * Flags the end of an asynchronous operation.
     */
    private void flagEndAsync() {
        // Clears the flag unconditionally, whatever operation set it.
        synchronized (asyncInProgressLock) {
            logDebug("Ending async operation: " + currentAsyncOperation);
            currentAsyncOperation = "";
            isAsyncInProgress = false;
        }
    }

    // Java calls these native functions
    private static native void nativeOnPurchaseFail(String sku, int error_code);

    private static native void nativeOnPurchaseCancel(String sku, int error_code);

    /**
     * The second argument is always 1 from this class.
     */
    private static native void nativeOnPurchaseComplete(String sku, int error_code, 
                                                        String purchaseToken, String orderId,
                                                        String profile_id, String account_id);

    private static native void nativeOnPurchaseRestore(String sku, int error_code, 
                                                        String purchaseToken, String orderId,
                                                        String profile_id, String account_id);
    
    private static native void nativeOnPurchaseDelayed(String sku, int error_code, 
                                                        String purchaseToken, String orderId,
                                                        String profile_id, String account_id);

    private static native void nativeOnPurchaseRefund(String sku, int error_code);
    
    private static native void nativeOnPurchaseSupport(boolean supported);

    private static native void nativeOnPurchasePending(String sku, int error_code, 
                                                        String purchaseToken, String orderId,
                                                        String profile_id, String account_id);

    private static native void nativeOnSubscriptionStatus(String sku, boolean active,
                                                        String purchaseToken);

    private static native void nativeOnSubscriptionFail(String sku);

    private static native void nativeOnSubscriptionCancel(String sku);

    private static native void nativeOnSubscriptionBought(String sku, String purchaseToken);

    private static native void nativeOnSubscriptionAlreadyOwned(String sku, String purchaseToken);

    /**
     * Used to route subscription purchases to the subscription callbacks.
     */
    private static native boolean nativeIsSubscription(String sku);

    /**
     * Decides whether a purchase is consumed or reported complete as is. It also decides whether
     * restores report the purchase as restored or as pending.
     */
    private static native boolean nativeIsNonConsumable(String sku);

    private static native void nativeOnQueriedProductsBegin();

    private static native void nativeOnQueriedProductsEntry(String sku, String title,
                                                            String desc, String price,
                                                            long price_am_micros,
                                                            String price_currency
                                                        );

    private static native void nativeOnQueriedProductsEnd();
}
