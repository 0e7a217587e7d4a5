/*
 * Checked exception carrying a text message, caught in SignatureVerifier around Base64 decoding.
 */
package app.billing;

class Base64DecodingException extends Exception {
    Base64DecodingException(String error) {
        super(error);
    }
}
