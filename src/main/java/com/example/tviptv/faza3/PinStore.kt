/*
 * Stores a 4 to 8 digit PIN as a random 16-byte salt plus the SHA-256 of salt then PIN, both
 * Base64 in private shared preferences. verify recomputes the hash with the stored salt and
 * compares with MessageDigest.isEqual. After clear, hasPin is false and verify returns false.
 */
package com.example.tviptv.faza3

import android.content.Context
import android.util.Base64
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import java.security.MessageDigest
import java.security.SecureRandom

object PinStore {
    private const val PREFS = "faza3_pin_v1"
    private const val KEY_SALT = "salt"
    private const val KEY_HASH = "hash"

    fun hasPin(context: Context): Boolean {
        return !context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_HASH, null)
            .isNullOrBlank()
    }

    fun setPin(context: Context, pin: String) {
        // "1234" passes. "123" or "12a4" throw IllegalArgumentException carrying the localized
        // message.
        require(pin.length in 4..8 && pin.all { it.isDigit() }) { uiText(context, R.string.runtime_pin_must_contain_4_8_digits_5fa7556b).toString() }
        // A fresh salt is drawn on every call, so setting the same PIN twice stores different
        // hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = hash(pin, salt)
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
            .apply()
    }

    fun verify(context: Context, pin: String): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // No stored salt or hash means no PIN has been set, so every input fails.
        val saltText = prefs.getString(KEY_SALT, null) ?: return false
        val hashText = prefs.getString(KEY_HASH, null) ?: return false
        val salt = Base64.decode(saltText, Base64.NO_WRAP)
        val expected = Base64.decode(hashText, Base64.NO_WRAP)
        return MessageDigest.isEqual(expected, hash(pin, salt))
    }

    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private fun hash(pin: String, salt: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        // Salt is fed before the PIN, and setPin and verify share this one function, so both hash
        // in the same order.
        digest.update(salt)
        digest.update(pin.toByteArray(Charsets.UTF_8))
        return digest.digest()
    }
}
