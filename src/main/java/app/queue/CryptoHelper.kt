/*
 * Encrypts and decrypts strings with AES-GCM under a key derived from a seed string. The output
 * bundles the IV with the ciphertext, so decrypt needs only the same seed.
 */
package app.queue

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM with a key derived from the seed by SHA-256. The cipher text is the Base64 of the random
 * IV followed by the encrypted bytes.
 */
internal object CryptoHelper {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_LENGTH = 12
    private const val TAG_BITS = 128

    /**
     * SHA-256 yields 32 bytes, so the key is AES-256 and any seed maps to a key of valid length.
     */
    private fun key(seed: String) =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8)), "AES")

    fun encrypt(seed: String, plain: String): String {
        // A fresh 12-byte IV on every call makes two encryptions of the same text differ.
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(seed), GCMParameterSpec(TAG_BITS, iv))
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decrypt(seed: String, cipherText: String): String {
        val bytes = Base64.decode(cipherText, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first 12 decoded bytes are the IV, and the rest is ciphertext plus the 16-byte tag.
        // The tag check makes doFinal throw for a wrong seed or altered text.
        cipher.init(Cipher.DECRYPT_MODE, key(seed), GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH))
        return String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
    }
}
