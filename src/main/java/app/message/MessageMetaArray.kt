/*
 * A key paired with a list of strings. Methods that touch the list lock on the instance, and the
 * list is copied on the way in and on the way out. Identity is by key only: equals and hashCode
 * ignore the values, so two arrays with the same key and different values are equal. toJson and
 * the Gson adapter write and read the {"key", "value"} shape.
 */
package app.message

import app.concurrency.HashCodes
import app.concurrency.getStringListOrDefault
import app.concurrency.getStringOrNull
import app.concurrency.toJsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class MessageMetaArray(
        @get:JvmName("keyName") val key: String,
        value: List<String> = listOf()
) {
    /**
     * The constructor list is copied into a private mutable list, so later changes to the caller's
     * list do not show up here.
     */
    private val value = value.toMutableList()

    @Synchronized
    fun addValue(value: String) {
        this.value.add(value)
    }

    /**
     * Not synchronized as a whole. Each addValue takes the lock on its own, so adds from other
     * threads can interleave between elements.
     */
    fun addValues(value: List<String>) {
        for (element in value) {
            addValue(element)
        }
    }

    fun getKey(): String {
        return key
    }

    @Synchronized
    fun getValue(): List<String> {
        // Returns a snapshot copy, so callers cannot change the internal list.
        return value.toList()
    }

    @Synchronized
    fun setValue(value: List<String>) {
        // Clear and addAll happen under one lock, so other synchronized methods never see the
        // emptied intermediate list.
        this.value.clear()
        this.value.addAll(value)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as MessageMetaArray

        if (key != other.key) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the key only, matching equals.
        return HashCodes.hashAll(key)
    }

    override fun toString(): String {
        return "MessageMetaArray(key='$key', _value=$value)"
    }

    @Synchronized
    fun toJson(): JsonObject {
        val jsonObject = JsonObject()
        jsonObject.addProperty("key", key)
        jsonObject.add("value", value.toJsonArray())
        return jsonObject
    }

    class MessageMetaArrayAdapter : JsonSerializer<MessageMetaArray>, JsonDeserializer<MessageMetaArray> {
        override fun serialize(messageMetaArray: MessageMetaArray,
                               type: Type,
                               jsonSerializationContext: JsonSerializationContext): JsonElement {
            return messageMetaArray.toJson()
        }

        override fun deserialize(jsonElement: JsonElement,
                                 type: Type, jsonDeserializationContext: JsonDeserializationContext): MessageMetaArray? {

            // A non-object element, or an object without "key", gives null. A missing "value"
            // gives an empty list.
            if (jsonElement.isJsonObject) {
                val jsonObject = jsonElement.asJsonObject
                val key = getStringOrNull(jsonObject, "key") ?: return null
                val value = getStringListOrDefault(jsonObject, "value", listOf())
                return MessageMetaArray(key, value)
            }
            return null
        }
    }
}
