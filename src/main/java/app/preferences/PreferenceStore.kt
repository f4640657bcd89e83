/*
 * Wraps one private SharedPreferences file as a process-wide singleton. init must run before any
 * getter or putter, because the preferences field is lateinit and throws until it is set.
 */
package app.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's key-value store (sync tokens, api host, ...) over one SharedPreferences file. It must
 * be given the application context with init before use. Getters give null for a missing key.
 */
object PreferenceStore {
    private const val FILE_NAME = "chat_sdk_preferences"

    private lateinit var preferences: SharedPreferences

    val instance: PreferenceStore get() = this

    @Synchronized
    fun init(context: Context) {
        // Later calls keep the first file and ignore their context.
        if (!::preferences.isInitialized) {
            preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        }
    }

    fun getString(key: String): String? = preferences.getString(key, null)

    /**
     * Checking contains first lets a missing key read as null rather than false.
     */
    fun getBoolean(key: String): Boolean? =
        if (preferences.contains(key)) preferences.getBoolean(key, false) else null

    /**
     * Same contains check, so a missing key reads as null rather than 0.
     */
    fun getLong(key: String): Long? =
        if (preferences.contains(key)) preferences.getLong(key, 0L) else null

    /** Any stored number, whatever type it was put with. */
    fun getNumber(key: String): Number? = preferences.all[key] as? Number

    /**
     * Writes go through apply, so they are queued to disk without blocking the caller.
     */
    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun remove(key: String) = preferences.edit().remove(key).apply()

    fun clear() = preferences.edit().clear().apply()
}
