/*
 * Holds one notification category read from JSON, with a default of 0, empty or false for each
 * missing key. It can write those three values back out.
 */
package app.groupchannel

import app.concurrency.getBooleanOrDefault
import app.concurrency.getLongOrDefault
import app.concurrency.getStringOrDefault
import com.google.gson.JsonObject

/** @suppress **/
class NotificationFilter(data: JsonObject) {
    val filterId: Long = data.getLongOrDefault("id", 0)
    val filterName: String = data.getStringOrDefault("name", "")
    val isDefault: Boolean = data.getBooleanOrDefault("is_default", false)

    /**
     * A default filter maps to "*", and any other filter maps to its id as text, so id 12 gives
     * "12". It is computed on first use.
     */
    val customType by lazy { if (isDefault) "*" else filterId.toString() }

    /**
     * Writes the same three keys the constructor reads, so the output builds an equal filter.
     * customType is derived and not written.
     */
    fun toJson(): JsonObject {
        return JsonObject().apply {
            addProperty("id", filterId)
            addProperty("name", filterName)
            addProperty("is_default", isDefault)
        }
    }

    override fun toString(): String {
        return "NotificationFilter(id='$filterId', name='$filterName', isDefault=$isDefault, customType=$customType)"
    }
}
