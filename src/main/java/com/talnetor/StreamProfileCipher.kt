/*
 * Encrypts and decrypts stream-profile text with one AES key that is created on first use and
 * reused afterwards. encrypt emits a random IV followed by the ciphertext and tag, Base64-encoded
 * behind the version prefix, and decryptOrLegacy reverses that layout. Both methods obtain the key
 * through key().
 */
package com.talnetor

import android.content.Context
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the stored stream-profile JSON (server URLs and stream keys) with AES-GCM. The 256-bit
 * key is made once and kept in the app's private preferences. Encrypted values carry the "v1:"
 * prefix; anything else is an older plain value and decryptOrLegacy returns it unchanged.
 */
class StreamProfileCipher(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun encrypt(plainText: String): String {
        // A fresh random IV per call means encrypting the same text twice gives different outputs.
        val iv = ByteArray(IV_BYTES).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        val sealed = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        // Layout after the prefix: bytes 0 to 11 are the IV, then the ciphertext with the 16-byte
        // tag appended.
        return PREFIX + Base64.getEncoder().encodeToString(iv + sealed)
    }

    /**
     * Throws when an encrypted value cannot be opened (wrong key or altered data).
     */
    fun decryptOrLegacy(storedValue: String): String {
        if (!storedValue.startsWith(PREFIX)) return storedValue
        val bytes = Base64.getDecoder().decode(storedValue.removePrefix(PREFIX))
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }

    /**
     * The lock is the class object rather than the instance, so two cipher objects racing on first
     * use in this process cannot both generate keys. commit writes synchronously, so the key is
     * stored before any value encrypted with it.
     */
    private fun key(): SecretKey = synchronized(StreamProfileCipher::class.java) {
        val stored = preferences.getString(KEY_NAME, null)
        if (stored != null) return SecretKeySpec(Base64.getDecoder().decode(stored), "AES")
        val created = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        preferences.edit().putString(KEY_NAME, Base64.getEncoder().encodeToString(created.encoded)).commit()
        created
    }

    private companion object {
        const val PREFS_NAME = "billiardhutch_stream_profile_key"
        const val KEY_NAME = "aes_key"
        const val PREFIX = "v1:"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
