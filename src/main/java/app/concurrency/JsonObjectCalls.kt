/*
 * Gives the JsonObject readers a form that takes the object as the first argument, each forwarding
 * to the extension of the same name. It also adds one-argument defaults for strings and booleans
 * that fall back to an empty string and false.
 */
package app.concurrency

import com.google.gson.JsonObject

// The same readers as the JsonObject extensions, in the form that takes the object first.

fun getStringOrNull(obj: JsonObject, key: String): String? = obj.getStringOrNull(key)

fun getLongOrNull(obj: JsonObject, key: String): Long? = obj.getLongOrNull(key)

fun getIntOrNull(obj: JsonObject, key: String): Int? = obj.getIntOrNull(key)

fun getBooleanOrNull(obj: JsonObject, key: String): Boolean? = obj.getBooleanOrNull(key)

fun getObjectOrNull(obj: JsonObject, key: String): JsonObject? = obj.getObjectOrNull(key)

fun getObjectListOrNull(obj: JsonObject, key: String): List<JsonObject>? = obj.getObjectListOrNull(key)

/**
 * The default is returned as given when the key is missing or does not hold an array.
 */
fun getObjectListOrDefault(obj: JsonObject, key: String, defaultValue: List<JsonObject>): List<JsonObject> =
    obj.getObjectListOrDefault(key, defaultValue)

/**
 * Null when the key is missing or does not hold an array; otherwise each call builds a new list.
 */
fun getStringListOrNull(obj: JsonObject, key: String): List<String>? = obj.getStringListOrNull(key)

fun getStringListOrDefault(obj: JsonObject, key: String, defaultValue: List<String>): List<String> =
    obj.getStringListOrDefault(key, defaultValue)

/** The string at key, else "". */
fun JsonObject.getStringOrDefault(key: String): String = getStringOrDefault(key, "")

/** The boolean at key, else false. */
fun JsonObject.getBooleanOrDefault(key: String): Boolean = getBooleanOrDefault(key, false)
