package app.billing;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks purchase JSON against its Base64 signature with an RSA public key. Failures never throw;
 * the reason goes into an ErrorHolder.
 */
public class SignatureVerifier {


    /**
     * Out-parameter for the failure reason; untouched on success.
     */
    static class ErrorHolder {
        String message;
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     * @param encodedPublicKey Base64-encoded public key.
     */
    private static PublicKey decodePublicKey(String encodedPublicKey, ErrorHolder e) {
        try {
            // The key must be Base64 of an X.509-encoded RSA public key.
            byte[] decodedKey = Base64Decoder.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException ex) {
            e.message = "public key: no such agorytnm: " + ex.getLocalizedMessage();
        } catch (InvalidKeySpecException ex) {
            e.message = "public key: invalid key specification: " + ex.getLocalizedMessage();
        } catch (Base64DecodingException ex) {
            e.message = "public key: Base64 decoding failed: " + ex.getLocalizedMessage();
        } catch (Exception ex) {
            // Any other failure also becomes null plus a message instead of an exception.
            e.message = "public key: " + ex.getLocalizedMessage();
        }
        return null;
    }

    /**
     * Verifies that the signature matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey public key to verify with
     * @param signedData signed data
     * @param signature Base64-encoded signature
     * @return true if the data and signature match
     */
    private static boolean verifySignature(PublicKey publicKey, String signedData,
                                           String signature, ErrorHolder e) {
        try {
            // The algorithm must match the one that produced the signature, or valid purchases
            // fail.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // Uses the default charset, which on Android is UTF-8.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64Decoder.decode(signature))) {
                e.message = "signature verification failed";
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException ex) {
            e.message = "verify key: no such agorytnm: " + ex.getLocalizedMessage();
        } catch (InvalidKeyException ex) {
            e.message = "verify key: invalid key specification: " + ex.getLocalizedMessage();
        } catch (SignatureException ex) {
            e.message = "verify key: signature exception: " + ex.getLocalizedMessage();
        } catch (Base64DecodingException ex) {
            e.message = "verify key: Base64 decoding failed: " + ex.getLocalizedMessage();
        } catch (Exception ex) {
            e.message = "verify key: " + ex.getLocalizedMessage();
        }
        return false;
    }

    /**
     * Verifies that the purchase was signed correctly for the given public key.
     * Fails if the data is null or the signature is empty.
     * @param signedData signed data
     * @param signature Base64-encoded signature
     * @return true if the data and signature match
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData,
                                  String signature, ErrorHolder e) {

        // Null data is rejected before any key work.
        if (signedData == null) {
            e.message = "data is null";
            return false;
        }

        // A null or empty signature fails. The key is decoded again on every call.
        if (!TextUtils.isEmpty(signature)) {
            PublicKey key = decodePublicKey(base64PublicKey, e);
            // Each helper has already written e.message on failure.
            if (key == null) {
                // error message updated
            } else if (!verifySignature(key, signedData, signature, e)) {
                // error message updated
            } else {
                return true;
            }
        } else {
            e.message = "signature is empty";
        }
        return false;
    }
}
