/*
 * Runs InAppStore's entry points once, in a fixed order, under Robolectric and prints each
 * callback the game receives. It registers three products in PlayStore, marks sword as
 * non-consumable and vip as a subscription in GameNative, and starts GameActivity before the first
 * call. After each call, print idles the main looper until the expected callback shows up. So the
 * next call starts only after the previous one has answered, or after 5 s.
 */
package com.norlania.inapp.google.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.norlania.inapp.google.InAppStore;
import com.norlania.inapp.google.stubs.GameActivity;
import com.norlania.inapp.google.stubs.GameNative;
import com.norlania.inapp.google.stubs.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.util.List;

/**
 * Plays the game's part under Robolectric: starts the game's activity, calls InAppStore's entry
 * points as the game's native code would, each after the previous one's callbacks have come, and
 * prints every callback that the game gets. The store never pays, so the purchases end canceled.
 * Run it with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Index into GameNative.callbacks() of the first callback not yet printed. It only grows and
     * is shared by every print call in the run, so each callback is printed once.
     */
    private static int sPrinted;

    /**
     * Prints the callbacks that came since the last print, once one that starts with prefix has
     * come, or after 5 s (always, for a null prefix).
     */
    private static void print(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        List<String> callbacks = GameNative.callbacks();
        // The match skips callbacks already printed, so an older callback with the same prefix
        // can't end the wait early. With a null prefix the loop always runs the full 5 s, which
        // gives late callbacks time to arrive.
        while (System.currentTimeMillis() < end && (prefix == null
                || callbacks.stream().skip(sPrinted).noneMatch(c -> c.startsWith(prefix)))) {
            // Runs the tasks queued on the main looper, so callbacks delivered through it can
            // reach GameNative. Without this the loop would just time out.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            // callbacks() returns a copy, so the list must be fetched again to see new entries.
            callbacks = GameNative.callbacks();
        }
        for (; sPrinted < callbacks.size(); sPrinted++) {
            System.out.println("  game got: " + callbacks.get(sPrinted));
        }
    }

    @Test
    public void playsTheGame() throws Exception {
        PlayStore.addProduct("gems", "inapp", "Gems", "$0.99", 990000, "USD");
        PlayStore.addProduct("sword", "inapp", "Sword", "$4.99", 4990000, "USD");
        PlayStore.addProduct("vip", "subs", "VIP", "$2.99", 2990000, "USD");
        GameNative.nonConsumables.add("sword");
        GameNative.subscriptions.add("vip");
        // setup() runs create, start and resume. Through ClawActivityCommon.OnActivityCreate this
        // stores the activity before any InAppStore call needs it.
        Robolectric.buildActivity(GameActivity.class).setup();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // The public half as X.509 bytes in base64 without line breaks, the form
        // Security.verifyPurchase decodes.
        String gameKey = Base64.encodeToString(
                generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);

        System.out.println("CheckBillingSupport(the game's public key)");
        InAppStore.CheckBillingSupport(gameKey);
        print("nativeOnPurchaseSupport");
        System.out.println("QueryProducts(gems, sword)");
        InAppStore.QueryProducts(new String[] {"gems", "sword"});
        print("nativeOnQueriedProductsEnd");
        System.out.println("PurchaseProduct(gems, 1, profile-1, account-1)");
        InAppStore.PurchaseProduct("gems", 1, "profile-1", "account-1");
        print("nativeOnPurchaseCancel");
        System.out.println("PurchaseSubscription(vip)");
        InAppStore.PurchaseSubscription("vip");
        print("nativeOnSubscriptionCancel");
        System.out.println("CheckSubscription(vip)");
        InAppStore.CheckSubscription("vip");
        print("nativeOnSubscriptionStatus");
        System.out.println("RestorePurchases() (nothing owned: no callback)");
        InAppStore.RestorePurchases();
        // RestorePurchases sends no callback when nothing is owned, so this waits the full 5 s and
        // prints whatever else came.
        print(null);
        InAppStore.release();
    }
}
