package app.billing;

import android.util.Base64;

/**
 * Decodes the Base64 of purchase keys and signatures with the framework's android.util.Base64.
 */
class Base64Decoder {
    static byte[] decode(String text) throws Base64DecodingException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecodingException(e.getMessage());
        }
    }
}
