/*
 * Checks Security.verifyPurchase against signatures made here in the same way it verifies them,
 * with SHA1withRSA over UTF-8 bytes. The matching key passes. Changed data, a signature made with
 * another key, a key string that is no RSA key, and an empty signature all give false without
 * throwing.
 */
package com.norlania.inapp.google.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static String sign(PrivateKey key, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the base64 on one line, and Base64.DEFAULT decoding in verifyPurchase
        // reads it fine.
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void verifiesOnlyTheRightSignatureUnderTheGameKey() throws Exception {
        KeyPair keys = newKeys();
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"gems\",\"purchaseToken\":\"t\"}";
        String signature = sign(keys.getPrivate(), data);

        assertTrue(Security.verifyPurchase(publicKey, data, signature));
        // Changing one word changes the signed bytes, so the old signature no longer matches.
        assertFalse(Security.verifyPurchase(publicKey, data.replace("gems", "gold"), signature));
        assertFalse(Security.verifyPurchase(publicKey, data, sign(newKeys().getPrivate(), data)));
        // A key string that doesn't decode to an X.509 RSA key must give false rather than an
        // exception.
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", data, signature));
        // An empty signature is stopped by the isEmpty check before any decoding.
        assertFalse(Security.verifyPurchase(publicKey, data, ""));
    }
}
