package com.valvovex.app.billing

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Checks an RSA (SHA1withRSA) signature over the full signed payload against a
 * Base64-encoded X.509 public key.
 */
object PurchaseVerifier {

    /** False when the key isn't a usable RSA public key. */
    fun validKey(value: String): Boolean = runCatching {
        // key() throws on bad Base64 or an unusable key spec; that maps to false.
        key(value)
        true
    }.getOrDefault(false)

    /**
     * Any failure, including a bad key or signature Base64, yields false instead of throwing.
     */
    fun verify(publicKey: String, data: String, signature: String): Boolean = runCatching {
        val instance = Signature.getInstance("SHA1withRSA")
        instance.initVerify(key(publicKey))
        // Signed over the exact UTF-8 bytes of data; any change to the payload fails.
        instance.update(data.toByteArray(Charsets.UTF_8))
        instance.verify(Base64.getDecoder().decode(signature))
    }.getOrDefault(false)

    private fun key(base64: String): PublicKey {
        val factory = KeyFactory.getInstance("RSA")
        // Whitespace is stripped so keys pasted with line breaks still decode.
        val der = Base64.getDecoder().decode(base64.filterNot(Char::isWhitespace))
        return factory.generatePublic(X509EncodedKeySpec(der))
    }
}
