/*
 * Converts between an instance, its JsonObject and UTF-8 bytes. toBytes goes straight through
 * toJson, while fromBytes stops at the JsonObject, so restoring an instance also takes fromJson on
 * that result, which may itself return null.
 */
package app.state

import app.concurrency.parseObjectOrNull
import com.google.gson.JsonObject

/**
 * Turns an instance into its JSON form and back; the bytes are that JSON as UTF-8, as
 * BaseMessage.serialize writes messages.
 */
abstract class Serializer<T> {
    abstract fun toJson(instance: T): JsonObject

    abstract fun fromJson(jsonObject: JsonObject): T?

    fun toBytes(instance: T): ByteArray = toJson(instance).toString().toByteArray(Charsets.UTF_8)

    /** The JSON object the bytes hold; null when they are no JSON object. */
    fun fromBytes(bytes: ByteArray): JsonObject? = String(bytes, Charsets.UTF_8).parseObjectOrNull()
}
