/*
 * Holds a plugin payload of a user message and converts it to and from JSON.
 */
package app.message

import app.concurrency.getStringOrDefault
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** A plugin payload of a user message: type, vendor and its detail JSON. */
class MessagePlugin(val type: String, val vendor: String, val detail: JsonObject) {
    fun toJson(): JsonElement = JsonObject().apply {
        addProperty("type", type)
        addProperty("vendor", vendor)
        add("detail", detail)
    }

    override fun toString(): String = "MessagePlugin(type='$type', vendor='$vendor', detail=$detail)"

    companion object {
        /**
         * A non-object element is treated as an empty object, and a missing or non-object "detail"
         * becomes an empty object. So fromJson(JsonNull.INSTANCE) gives type "", vendor "" and an
         * empty detail.
         */
        fun fromJson(element: JsonElement): MessagePlugin {
            val obj = if (element.isJsonObject) element.asJsonObject else JsonObject()
            val detail = obj.get("detail")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            return MessagePlugin(obj.getStringOrDefault("type", ""), obj.getStringOrDefault("vendor", ""), detail)
        }
    }
}
