/*
 * Typed readers and writers over Gson's JsonObject. Each reader looks up the key and returns null
 * when it is absent; otherwise it hands the element to an as…OrNull converter. The OrDefault and
 * OrThrow forms are built on that null. The map readers fold every entry through the same
 * converters, and the writers all go through putValue, which picks the Gson add call by the
 * value's runtime type.
 */
package app.concurrency

import app.error.MalformedDataException
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The default covers both a missing key and a value that asLongOrNull rejects.
 */
public fun JsonObject.getLongOrDefault(key: String, defaultValue: Long): Long = this.getLongOrNull(key) ?: defaultValue

public fun JsonObject.getLongOrNull(key: String): Long? {
    // Gson returns Kotlin null only for an absent key; a key set to JSON null yields JsonNull,
    // which asLongOrNull then judges.
    val element: JsonElement = this[key] ?: return null
    return element.asLongOrNull()
}

/**
 * Falls back when the key is missing or asStringOrNull gives null.
 */
public fun JsonObject.getStringOrDefault(key: String, defaultValue: String): String = this.getStringOrNull(key) ?: defaultValue

public fun JsonObject.getStringOrNull(key: String): String? {
    val element: JsonElement = this[key] ?: return null
    return element.asStringOrNull()
}

/**
 * The message is built only when the value is missing or not a String; by default it embeds the
 * whole object.
 */
public fun JsonObject.getStringOrThrow(key: String, lazyMessage: () -> String = { formatMissingValueMessage("String", key, this) }): String = this.getStringOrNull(key) ?: throw MalformedDataException(lazyMessage())

/**
 * Example: expected "String", key "name" and object {"id":1} give Expected String value with
 * key=name in {"id":1}.
 */
private fun formatMissingValueMessage(expected: String, key: String, obj: JsonObject): String {
    return "Expected $expected value with key=${key} in $obj."
}

/**
 * Any exception, from parsing or from reading the result as an object, yields null. Callers cannot
 * tell malformed text from valid non-object JSON.
 */
public fun String.parseObjectOrNull(): JsonObject? = try {
    // For example "[1]" parses but is not an object, and "{" fails to parse; both return null.
    JsonParser.parseString(this).asJsonObject
} catch(e: Exception) {
    null
}

/**
 * The value type allows null, so the result can hold entries whose values asIntOrNull rejected.
 */
public fun JsonObject.getIntMap(): Map<String, Int?> = this.entrySet().fold(mutableMapOf<String, Int?>()) { map, entry -> map.apply { putEntry(entry.key, entry.value.asIntOrNull()) } }

/**
 * Every key of the object is kept, and its value is whatever asArrayOrNull gives, null included.
 */
public fun JsonObject.getArrayMap(): Map<String, JsonArray?> = this.entrySet().fold(mutableMapOf<String, JsonArray?>()) { map, entry -> map.apply { putEntry(entry.key, entry.value.asArrayOrNull()) } }

/**
 * Unlike the other map readers the value type is non-null, so each entry holds asElement's result.
 */
public fun JsonObject.getElementMap(): Map<String, JsonElement> = this.entrySet().fold(mutableMapOf<String, JsonElement>()) { map, entry -> map.apply { putEntry(entry.key, entry.value.asElement()) } }

/**
 * Keys go through toString(), so a null key becomes "null".
 */
public fun Map<*, *>.toJsonObject(): JsonObject = this.entries.fold(JsonObject()) { obj, entry -> obj.apply { putValue(entry.key.toString(), entry.value) } }

/**
 * Same fold as getIntMap, with asLongOrNull as the converter.
 */
public fun JsonObject.getLongMap(): Map<String, Long?> = this.entrySet().fold(mutableMapOf<String, Long?>()) { map, entry -> map.apply { putEntry(entry.key, entry.value.asLongOrNull()) } }

/**
 * Same fold again, with asStringOrNull as the converter.
 */
public fun JsonObject.getStringMap(): Map<String, String?> = this.entrySet().fold(mutableMapOf<String, String?>()) { map, entry -> map.apply { putEntry(entry.key, entry.value.asStringOrNull()) } }

/**
 * The predicate runs before anything is written. When it returns false, the object is left
 * unchanged.
 */
public fun JsonObject.putIf(key: String, value: Any?, predicate: () -> Boolean) {
    // A true predicate still does not promise a write, since putValue skips unsupported values.
    if (predicate()) this.putValue(key, value)
}

/**
 * Values of any other type, and null, are skipped without error, so the key stays absent or keeps
 * its old value.
 */
public fun JsonObject.putValue(key: String, value: Any?) {
    // Example: 3 and "a" become primitives, listOf(1, 2) becomes an array through toJsonArray, and
    // mapOf("k" to 1) becomes a nested object; a java.util.Date writes nothing.
    when(value) {
        is Number -> this.addProperty(key, value)
        is String -> this.addProperty(key, value)
        is Boolean -> this.addProperty(key, value)
        is Char -> this.addProperty(key, value)
        is Collection<*> -> this.add(key, value.toJsonArray())
        is Map<*, *> -> this.add(key, value.toJsonObject())
        is JsonElement -> this.add(key, value)
    }
}

/**
 * Null and "" are both left out, so readers see no key rather than an empty value.
 */
public fun JsonObject.putStringIfNotEmpty(key: String, value: String?) = this.putIf(key, value) { !value.isNullOrEmpty() }

/**
 * A non-empty collection reaches putValue's Collection branch and is stored as an array.
 */
public fun JsonObject.putCollectionIfNotEmpty(key: String, value: Collection<*>?) = this.putIf(key, value) { !value.isNullOrEmpty() }

/**
 * A non-empty map is stored as a nested object; null and empty maps are skipped.
 */
public fun JsonObject.putMapIfNotEmpty(key: String, value: Map<*, *>?) = this.putIf(key, value) { !value.isNullOrEmpty() }

/**
 * The default is returned as given when the key is missing or is not an array.
 */
public fun JsonObject.getObjectListOrDefault(key: String, defaultValue: List<JsonObject>): List<JsonObject> = this.getObjectListOrNull(key) ?: defaultValue

/**
 * This is null only when the key is missing or not an array. Otherwise each call fills a fresh
 * list.
 */
public fun JsonObject.getObjectListOrNull(key: String): List<JsonObject>? = this.getArrayOrNull(key)?.appendObjects(mutableListOf())

public fun JsonObject.getLongListOrDefault(key: String, defaultValue: List<Long>): List<Long> = this.getLongListOrNull(key) ?: defaultValue

/**
 * Each call fills a new list through appendLongs.
 */
public fun JsonObject.getLongListOrNull(key: String): List<Long>? = this.getArrayOrNull(key)?.appendLongs(mutableListOf())

public fun JsonObject.getStringListOrDefault(key: String, defaultValue: List<String>): List<String> = this.getStringListOrNull(key) ?: defaultValue

public fun JsonObject.getStringListOrNull(key: String): List<String>? = this.getArrayOrNull(key)?.appendStrings(mutableListOf())

/**
 * A stored false is returned as false; only a missing value, or one asBooleanOrNull rejects, falls
 * back.
 */
public fun JsonObject.getBooleanOrDefault(key: String, defaultValue: Boolean): Boolean = this.getBooleanOrNull(key) ?: defaultValue

public fun JsonObject.getBooleanOrNull(key: String): Boolean? {
    val element: JsonElement = this[key] ?: return null
    return element.asBooleanOrNull()
}

/**
 * As with getStringOrThrow, the message lambda runs only on failure; a stored false is a valid
 * result, not a failure.
 */
public fun JsonObject.getBooleanOrThrow(key: String, lazyMessage: () -> String = { formatMissingValueMessage("Boolean", key, this)
}): Boolean = this.getBooleanOrNull(key) ?: throw MalformedDataException(lazyMessage())

public fun JsonObject.getDoubleOrDefault(key: String, defaultValue: Double): Double = this.getDoubleOrNull(key) ?: defaultValue

public fun JsonObject.getDoubleOrNull(key: String): Double? {
    val element: JsonElement = this[key] ?: return null
    return element.asDoubleOrNull()
}

public fun JsonObject.getFloatOrNull(key: String): Float? {
    val element: JsonElement = this[key] ?: return null
    return element.asFloatOrNull()
}

public fun JsonObject.getIntOrDefault(key: String, defaultValue: Int): Int = this.getIntOrNull(key) ?: defaultValue

public fun JsonObject.getIntOrNull(key: String): Int? {
    val element: JsonElement = this[key] ?: return null
    return element.asIntOrNull()
}

/**
 * The default is used when the key is missing or asArrayOrNull gives null.
 */
public fun JsonObject.getArrayOrDefault(key: String, defaultValue: JsonArray): JsonArray = this.getArrayOrNull(key) ?: defaultValue

public fun JsonObject.getArrayOrNull(key: String): JsonArray? {
    val element: JsonElement = this[key] ?: return null
    return element.asArrayOrNull()
}

/**
 * Present keys pass through asElement, and absent ones give null without calling it.
 */
public fun JsonObject.getElementOrNull(key: String): JsonElement? = this[key]?.asElement()

public fun JsonObject.getObjectOrDefault(key: String, defaultValue: JsonObject): JsonObject = this.getObjectOrNull(key) ?: defaultValue

/**
 * Null for a missing key and for any value that asObjectOrNull rejects.
 */
public fun JsonObject.getObjectOrNull(key: String): JsonObject? {
    val element: JsonElement = this[key] ?: return null
    return element.asObjectOrNull()
}

/**
 * Stores the value with put and drops the return value, replacing any earlier value under the key.
 */
private fun <K, V> MutableMap<K, V>.putEntry(key: K, value: V) { put(key, value) }
