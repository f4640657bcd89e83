/*
 * Keeps one random device id for stats in private shared preferences: the first call creates and
 * saves a UUID string, later calls return the saved one.
 */
package stats

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

internal class StatDeviceIdStore(context: Context) {
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences("com.sendbird.sdk.messaging.stats_info_preference", Context.MODE_PRIVATE)
    }

    fun getOrCreateDeviceId(): String {
        var deviceId = preferences.getString(PREFERENCE_KEY_STAT_DEVICE_ID, null)
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            // apply() writes in the background, so the new id is returned without waiting for the
            // save.
            preferences.edit().putString(PREFERENCE_KEY_STAT_DEVICE_ID, deviceId).apply()
        }

        return deviceId
    }

    companion object {
        private const val PREFERENCE_KEY_STAT_DEVICE_ID = "PREFERENCE_KEY_STAT_DEVICE_ID"
    }

}
