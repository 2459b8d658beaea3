/*
 * Drives InAppStore end to end under Robolectric against PlayStore and GameNative, and checks the
 * exact, ordered list of native callbacks that each call sequence produces. setUp clears every
 * shared static state, registers gems and sword as in-app products and vip as a subscription,
 * marks sword non-consumable, and starts GameActivity. Most tests make several calls without
 * waiting in between and expect the answers in call order, so later callbacks also show that
 * earlier calls finished. awaitCallback waits for an expected callback. settle is used where the
 * point is that nothing more arrives.
 */
package com.norlania.inapp.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.norlania.inapp.google.stubs.GameActivity;
import com.norlania.inapp.google.stubs.GameNative;
import com.norlania.inapp.google.stubs.PlayStore;
import com.norlania.inapp.google.util.IabResult;
import com.norlania.inapp.google.util.Inventory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppStoreTest {
    private static final String SUPPORTED = "nativeOnPurchaseSupport(true)";
    /**
     * Made on the first setUp and reused by every test. Tests that need a signature that doesn't
     * match make a second pair with newKeys().
     */
    private static KeyPair sKeys;
    /**
     * Kept so that tests can call pause().resume(), which fires ClawActivityCommon's pause and
     * resume events.
     */
    private ActivityController<GameActivity> mGame;

    static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    static String publicKey(KeyPair keys) {
        // The same encoding that Security.verifyPurchase decodes: X.509 bytes in base64, NO_WRAP
        // so there are no line breaks.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Before
    public void setUp() throws Exception {
        // Released before the stores are reset, so each test starts with no InAppStore connection
        // and an empty callback list.
        InAppStore.release();
        PlayStore.reset();
        GameNative.reset();
        if (sKeys == null) {
            sKeys = newKeys();
        }
        // PlayStore signs purchases with this private key, which matches the public key that
        // connect() hands to CheckBillingSupport.
        PlayStore.signWith(sKeys.getPrivate());
        PlayStore.addProduct("gems", "inapp", "Gems", "$0.99", 990000, "USD");
        PlayStore.addProduct("sword", "inapp", "Sword", "$4.99", 4990000, "USD");
        PlayStore.addProduct("vip", "subs", "VIP", "$2.99", 2990000, "USD");
        GameNative.nonConsumables.add("sword");
        GameNative.subscriptions.add("vip");
        mGame = Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** Idles the main looper until a callback that starts with prefix has come; returns all. */
    private static List<String> awaitCallback(String prefix) throws InterruptedException {
        return awaitCallback(prefix, 1);
    }

    private static List<String> awaitCallback(String prefix, int count)
            throws InterruptedException {
        // Counts matches over the whole list, not only new ones. Count 2 is therefore needed when
        // an identical callback is already there, as in the release test.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> callbacks = GameNative.callbacks();
            int found = 0;
            for (String callback : callbacks) {
                if (callback.startsWith(prefix)) {
                    found++;
                }
            }
            if (found >= count) {
                return callbacks;
            }
            Thread.sleep(5);
        }
        // fail always throws AssertionError, so the return below is never reached and is there
        // only for the compiler.
        fail("No " + prefix + " in " + GameNative.callbacks());
        return null;
    }

    private static void connect() throws InterruptedException {
        InAppStore.CheckBillingSupport(publicKey(sKeys));
        awaitCallback(SUPPORTED);
    }

    private static String call(String name, Object... args) {
        String list = Arrays.toString(args);
        // Builds the same text that GameNative records. Arrays.toString gives "[gems, 1]", and
        // cutting the brackets gives "gems, 1", so call("f", "gems", 1) is "f(gems, 1)". With no
        // arguments, "[]" gives "f()".
        return name + "(" + list.substring(1, list.length() - 1) + ")";
    }

    /** Idles the main looper for a moment, for callbacks that must not come. */
    private static void settle() throws InterruptedException {
        // About 100 ms of idling in total. A callback that arrives later than that would not be
        // caught.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void connects() throws Exception {
        connect();
        assertEquals(Arrays.asList(SUPPORTED), GameNative.callbacks());
        assertTrue(InAppStore.IsAvailable());
        // 0 is BillingResponseCode.OK, the support error after a successful setup.
        assertEquals(0, InAppStore.GetBillingSupportError());
    }

    @Test
    public void unavailableStoreReconnectsOnResume() throws Exception {
        // Owned before setup, so it can come up only once the store can be reached.
        String token = PlayStore.addOwned("gems", 0, true, "p", "a");
        // Setup fails with this code, so CheckBillingSupport answers false and keeps the code as
        // the support error.
        PlayStore.setSetupResponse(BillingResponseCode.BILLING_UNAVAILABLE);
        InAppStore.CheckBillingSupport(publicKey(sKeys));
        awaitCallback("nativeOnPurchaseSupport(false)");
        assertFalse(InAppStore.IsAvailable());
        assertEquals(BillingResponseCode.BILLING_UNAVAILABLE, InAppStore.GetBillingSupportError());
        // While billing is unavailable, RestorePurchases gives no callback, which settle and the
        // assert below confirm.
        InAppStore.RestorePurchases();
        settle();
        assertEquals(Arrays.asList("nativeOnPurchaseSupport(false)"), GameNative.callbacks());

        PlayStore.setSetupResponse(BillingResponseCode.OK);
        // A resume, now with a setup that succeeds, makes InAppStore connect again without another
        // CheckBillingSupport. The owned gems then come as pending with the store's first order
        // id.
        mGame.pause().resume();
        assertEquals(Arrays.asList("nativeOnPurchaseSupport(false)", SUPPORTED,
                call("nativeOnPurchasePending", "gems", 1, token, "GPA.order-1", "p", "a")),
                awaitCallback("nativeOnPurchasePending"));
        assertTrue(InAppStore.IsAvailable());
    }

    @Test
    public void queriesProductsTheStoreKnows() throws Exception {
        connect();
        // "unknown" is not in the store, so only gems gets an entry between Begin and End, and
        // there is no failure callback for it.
        InAppStore.QueryProducts(new String[] {"gems", "unknown"});
        assertEquals(Arrays.asList(SUPPORTED, "nativeOnQueriedProductsBegin()",
                call("nativeOnQueriedProductsEntry", "gems", "Gems", "Gems for the game", "$0.99",
                        990000L, "USD"),
                "nativeOnQueriedProductsEnd()"), awaitCallback("nativeOnQueriedProductsEnd"));
    }

    @Test
    public void buysAndConsumesConsumable() throws Exception {
        connect();
        // With pay(0) the purchase goes through. Gems is not in nonConsumables, so it completes,
        // is consumed, and the store owns it no more.
        PlayStore.pay(0);
        InAppStore.PurchaseProduct("gems", 1, "profile", "account");
        assertEquals(Arrays.asList(SUPPORTED, call("nativeOnPurchaseComplete", "gems", 1,
                "token-1", "GPA.order-1", "profile", "account")),
                awaitCallback("nativeOnPurchaseComplete"));
        assertNull(PlayStore.owned("gems"));
    }

    @Test
    public void unpaidPurchasesAreCanceledUnderTheirSku() throws Exception {
        connect();
        // Without pay the flows end canceled. The product cancel carries the SKU and the 1 passed
        // in; the subscription cancel carries only the SKU.
        InAppStore.PurchaseProduct("gems", 1, "", "");
        InAppStore.PurchaseSubscription("vip");
        assertEquals(Arrays.asList(SUPPORTED, "nativeOnPurchaseCancel(gems, 1)",
                "nativeOnSubscriptionCancel(vip)"), awaitCallback("nativeOnSubscriptionCancel"));
    }

    @Test
    public void badSignatureOrUnknownSkuGetsNoCallbackAndTheQueueGoesOn() throws Exception {
        connect();
        PlayStore.pay(0);
        // The purchase is paid but signed with another key, so verification fails and gems gets no
        // callback. The unknown SKU gets none either. The status answer proves that the calls
        // queued after them still ran.
        PlayStore.signWith(newKeys().getPrivate());
        InAppStore.PurchaseProduct("gems", 1, "", "");
        InAppStore.PurchaseProduct("unknown", 1, "", "");
        InAppStore.CheckSubscription("vip");
        assertEquals(Arrays.asList(SUPPORTED, "nativeOnSubscriptionStatus(vip, false, null)"),
                awaitCallback("nativeOnSubscriptionStatus"));
    }

    @Test
    public void buysNonConsumableAcknowledgedAndTheNextCallRuns() throws Exception {
        connect();
        PlayStore.pay(0);
        InAppStore.PurchaseProduct("sword", 1, "profile", "account");
        // Sword is non-consumable, so it is acknowledged rather than consumed and stays owned. The
        // product query that follows lists the owned sword before the requested gems.
        InAppStore.QueryProducts(new String[] {"gems"});
        assertEquals(Arrays.asList(SUPPORTED, call("nativeOnPurchaseComplete", "sword", 1,
                "token-1", "GPA.order-1", "profile", "account"), "nativeOnQueriedProductsBegin()",
                call("nativeOnQueriedProductsEntry", "sword", "Sword", "Sword for the game",
                        "$4.99", 4990000L, "USD"),
                call("nativeOnQueriedProductsEntry", "gems", "Gems", "Gems for the game", "$0.99",
                        990000L, "USD"),
                "nativeOnQueriedProductsEnd()"), awaitCallback("nativeOnQueriedProductsEnd"));
        assertTrue(PlayStore.owned("sword").isAcknowledged());
    }

    @Test
    public void pendingPurchaseIsDelayed() throws Exception {
        connect();
        // With pay(4) the store leaves the purchase pending, and the game gets
        // nativeOnPurchaseDelayed instead of Complete.
        PlayStore.pay(4);
        InAppStore.PurchaseProduct("gems", 1, "profile", "account");
        assertEquals(Arrays.asList(SUPPORTED, call("nativeOnPurchaseDelayed", "gems", 1,
                "token-1", "GPA.order-1", "profile", "account")),
                awaitCallback("nativeOnPurchaseDelayed"));
    }

    @Test
    public void buysSubscriptionOnce() throws Exception {
        connect();
        PlayStore.pay(0);
        InAppStore.PurchaseSubscription("vip");
        // The second purchase finds vip already owned and answers with the first purchase's token,
        // so the store makes no second purchase.
        InAppStore.PurchaseSubscription("vip");
        assertEquals(Arrays.asList(SUPPORTED, "nativeOnSubscriptionBought(vip, token-1)",
                "nativeOnSubscriptionAlreadyOwned(vip, token-1)"),
                awaitCallback("nativeOnSubscriptionAlreadyOwned"));
    }

    @Test
    public void ownedUnacknowledgedSubscriptionIsCompletedAndActive() throws Exception {
        // vip owned but not acknowledged. PurchaseSubscription reports it as bought and
        // acknowledges it, and CheckSubscription then sees it active with the same token.
        String token = PlayStore.addOwned("vip", 0, false, "", "");
        connect();
        InAppStore.PurchaseSubscription("vip");
        InAppStore.CheckSubscription("vip");
        assertEquals(Arrays.asList(SUPPORTED, "nativeOnSubscriptionBought(vip, " + token + ")",
                "nativeOnSubscriptionStatus(vip, true, " + token + ")"),
                awaitCallback("nativeOnSubscriptionStatus"));
        assertTrue(PlayStore.owned("vip").isAcknowledged());
    }

    @Test
    public void restoresOwnedPurchases() throws Exception {
        PlayStore.addProduct("shield", "inapp", "Shield", "$1.99", 1990000, "USD");
        GameNative.nonConsumables.add("shield");
        String sword = PlayStore.addOwned("sword", 0, true, "p", "a");
        String gems = PlayStore.addOwned("gems", 0, false, "p", "a");
        // Three owned purchases that restore reports differently: acknowledged sword as Restore,
        // unacknowledged gems as Pending, shield added with 4 as Delayed. Order ids follow the
        // order of the addOwned calls, and vip, not owned, comes back inactive with a null token.
        String shield = PlayStore.addOwned("shield", 4, false, "p", "a");
        connect();
        InAppStore.RestorePurchases();
        InAppStore.CheckSubscription("vip");
        assertEquals(Arrays.asList(SUPPORTED,
                call("nativeOnPurchaseRestore", "sword", 1, sword, "GPA.order-1", "p", "a"),
                call("nativeOnPurchasePending", "gems", 1, gems, "GPA.order-2", "p", "a"),
                call("nativeOnPurchaseDelayed", "shield", 1, shield, "GPA.order-3", "p", "a"),
                "nativeOnSubscriptionStatus(vip, false, null)"),
                awaitCallback("nativeOnSubscriptionStatus"));
    }

    @Test
    public void pendingConsumableIsConsumedWithItsToken() throws Exception {
        String gems = PlayStore.addOwned("gems", 0, false, "p", "a");
        String pending = PlayStore.addOwned("sword", 4, false, "p", "a");
        connect();
        // Reports the owned gems as pending and the sword added with 4 as delayed. The wait keeps
        // the consume calls from starting before that.
        InAppStore.CheckPendingTransactions();
        awaitCallback("nativeOnPurchaseDelayed");
        InAppStore.ConsumeProduct("gems", gems, "GPA.order-1");
        // A token the store doesn't know gives no callback. Only the consume with gems's real
        // token completes and removes it from the store.
        InAppStore.ConsumeProduct("gems", "unknown", "GPA.order-9");
        InAppStore.CheckSubscription("vip");
        assertEquals(Arrays.asList(SUPPORTED,
                call("nativeOnPurchasePending", "gems", 1, gems, "GPA.order-1", "p", "a"),
                call("nativeOnPurchaseDelayed", "sword", 1, pending, "GPA.order-2", "p", "a"),
                call("nativeOnPurchaseComplete", "gems", 1, gems, "GPA.order-1", "p", "a"),
                "nativeOnSubscriptionStatus(vip, false, null)"),
                awaitCallback("nativeOnSubscriptionStatus"));
        assertNull(PlayStore.owned("gems"));
    }

    @Test
    public void releaseEndsAndTheNextInstanceConnectsWithTheSameKey() throws Exception {
        connect();
        // After release, neither a resume nor CheckSubscription gives a callback within settle's
        // time, and that CheckSubscription never appears in the final list.
        InAppStore.release();
        assertFalse(InAppStore.IsAvailable());
        mGame.pause().resume();
        InAppStore.CheckSubscription("vip");
        settle();
        assertEquals(Arrays.asList(SUPPORTED), GameNative.callbacks());

        assertEquals(0, InAppStore.GetBillingSupportError());
        // A second support report still comes without another CheckBillingSupport call. The
        // purchase after it verifies, so the key from connect() is still in use.
        awaitCallback(SUPPORTED, 2);
        PlayStore.pay(0);
        InAppStore.PurchaseProduct("sword", 1, "", "");
        assertEquals(Arrays.asList(SUPPORTED, SUPPORTED, call("nativeOnPurchaseComplete", "sword",
                1, "token-1", "GPA.order-1", "", "")), awaitCallback("nativeOnPurchaseComplete"));
    }

    @Test
    public void queriesInventoryOnlyAfterSetup() throws Exception {
        final List<Object> heard = new ArrayList<Object>();
        InAppStore.QueryInventoryFinishedListener listener = (result, inventory) -> {
            heard.add(result);
            heard.add(inventory);
        };
        String sword = PlayStore.addOwned("sword", 0, true, "", "");
        String vip = PlayStore.addOwned("vip", 0, true, "", "");
        InAppStore.CheckBillingSupport(publicKey(sKeys));
        // Asked before setup has finished. This listener is never called, even after the support
        // report and a settle.
        InAppStore.getInstance().queryInventoryAsync(listener);
        awaitCallback(SUPPORTED);
        settle();
        assertTrue(heard.isEmpty());

        InAppStore.getInstance().queryInventoryAsync(listener);
        awaitHeard(heard);
        assertFalse(((IabResult) heard.get(0)).isFailure());
        Inventory inventory = (Inventory) heard.get(1);
        assertEquals(sword, inventory.getPurchase("sword").getPurchaseToken());
        assertEquals("$4.99", inventory.getSkuDetails("sword").getPrice());

        heard.clear();
        // The subscription query fills the SKU details with vip alone, although the store also
        // knows gems and sword.
        InAppStore.getInstance().querySubscriptionAsync(listener);
        awaitHeard(heard);
        inventory = (Inventory) heard.get(1);
        assertEquals(vip, inventory.getPurchase("vip").getPurchaseToken());
        assertEquals(Arrays.asList("vip"), inventory.getAllSkus());
    }

    /**
     * Waits up to 10 s for the listener's first entries and fails the test if none came.
     */
    private static void awaitHeard(List<Object> heard) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse(heard.isEmpty());
    }
}
