/*
 * Converts between Kotlin collections and Gson arrays. A collection becomes a JsonArray, a
 * JsonArray's elements are filtered into caller-supplied lists of one kind, and a string can be
 * parsed into an array.
 */
package app.concurrency

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

internal fun Collection<*>.toJsonArray(): JsonArray =
    JsonArray().also { array ->
        for (item in this) {
            // Items of any other type, including nulls, are skipped silently, so the array can be
            // shorter than the collection.
            when (item) {
                is Char -> array.add(item)
                is String -> array.add(item)
                is Number -> array.add(item)
                is Boolean -> array.add(item)
                is JsonElement -> array.add(item)
            }
        }
    }

/**
 * Elements that are not objects are dropped. The destination list is both changed in place and
 * returned.
 */
internal fun JsonArray.appendObjects(destination: MutableList<JsonObject>): MutableList<JsonObject> =
    destination.also { this.forEach { element -> element.asObjectOrNull()?.let(destination::add) } }

internal fun JsonArray.appendLongs(destination: MutableList<Long>): MutableList<Long> =
    destination.also { this.forEach { element -> element.asLongOrNull()?.let(destination::add) } }

internal fun JsonArray.appendStrings(destination: MutableList<String>): MutableList<String> =
    destination.also { this.forEach { element -> element.asStringOrNull()?.let(destination::add) } }

internal fun String.parseArrayOrNull(): JsonArray? =
    try {
        // Yields null both for malformed text and for valid JSON whose top-level value is not an
        // array.
        JsonParser.parseString(this).asJsonArray
    } catch (e: Exception) {
        null
    }
