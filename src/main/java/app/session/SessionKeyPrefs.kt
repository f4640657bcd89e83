/*
 * Stores one encrypted session key in private shared preferences, bound to a single user. Saving
 * writes a seed derived from the user id, then writes the key encrypted with that seed. Loading
 * checks the seed against the requested user and decrypts the key. It then parses the JSON form,
 * falling back to treating the value as a bare key.
 */
package app.session

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import app.queue.CryptoHelper
import app.state.JsonConverter
import com.google.gson.JsonObject
import app.model.ServiceType
import app.log.Logger

class SessionKeyPrefs(context: Context) {

    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(
            "com.sendbird.sdk.messaging.keystore",
            Context.MODE_PRIVATE
        )
    }

    fun clear() {
        // Wipes every entry in the preferences file, including the seed, and writes asynchronously
        // through apply.
        preferences.edit().clear().apply()
    }

    fun loadSessionKey(userId: String): SessionKeyInfo? {
        val seed = preferences.getString("PREFERENCE_KEY_SEED", null)?.takeIf { it.isNotEmpty() }
        if (seed != null) {
            // A seed made for another user means the stored key is not this user's, so everything
            // is cleared and nothing is returned.
            if (encodeBase64(userId) != seed) {
                clear()
                return null
            }

            val sessionKey =
                getStoredSessionKey()?.takeIf { it.isNotEmpty() }
            if (sessionKey != null) {
                try {
                    val decrypted = CryptoHelper.decrypt(seed, sessionKey)
                    val jsonObject = try {
                        JsonConverter.gson.fromJson(decrypted, JsonObject::class.java)
                    } catch (ignore: Exception) {
                        // Not JSON: the stored value is the bare session key
                        return SessionKeyInfo(decrypted, listOf(ServiceType.Chat, ServiceType.Feed))
                    }
                    return SessionKeyInfo.fromJson(jsonObject)
                } catch (e: Exception) {
                    Logger.error(e)
                }
            }
        }
        return null
    }

    private fun encodeBase64(string: String): String {
        return Base64.encodeToString(
            string.toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )
    }

    private fun generateSeed(userId: String): String {
        val seed = encodeBase64(userId)
        preferences.edit().putString("PREFERENCE_KEY_SEED", seed).apply()
        return seed
    }

    fun saveSessionKey(userId: String, sessionKeyInfo: SessionKeyInfo) {
        try {
            // The seed is rewritten on each save, so saving for a new user also rebinds the stored
            // key to that user.
            val seed = generateSeed(userId)
            val encrypted = CryptoHelper.encrypt(seed, sessionKeyInfo.toJson().toString())
            preferences.edit()
                .putString("PREFERENCE_KEY_SESSION_KEY", encrypted)
                .apply()
        } catch (e: Exception) {
            Logger.warn(e)
        }
    }

    fun getStoredSessionKey(): String? {
        return preferences.getString("PREFERENCE_KEY_SESSION_KEY", null)
    }
}
