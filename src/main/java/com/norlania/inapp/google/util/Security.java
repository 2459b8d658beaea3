/*
 * Checks a purchase signature. It decodes the base64 public key as X.509, verifies the SHA1withRSA
 * signature over the UTF-8 bytes of the signed data, and turns every kind of failure into false
 * plus one error log line. Callers get a plain boolean and never a checked exception.
 */
package com.norlania.inapp.google.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store with the private half of the game's key.
 */
public class Security {
    private static final String TAG = "IABUtil/Security";

    /**
     * True only when signature (base64) is a valid SHA1withRSA signature of signedData under the
     * base64 X.509 RSA public key. Never throws.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData,
                                         String signature) {
        // TextUtils.isEmpty is true for both null and "", so a missing value in any of the three
        // returns false before any decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // Text that isn't base64 makes Base64.decode throw IllegalArgumentException. Bytes
            // that aren't an X.509 RSA key make generatePublic throw InvalidKeySpecException, a
            // GeneralSecurityException. The catch below turns both into false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The exact UTF-8 bytes must match what was signed: changing one word, as SecurityTest
            // does, makes verify return false.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            // For a malformed signature, verify either returns false or throws SignatureException.
            // Both end as false here.
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
