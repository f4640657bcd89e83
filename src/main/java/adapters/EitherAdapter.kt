/*
 * Converts Either values to and from Gson JSON by wrapping the payload in a one-key object: "left"
 * holds a Success value and "right" holds a Failure value. Subclasses supply the four per-side
 * conversions. serialize and deserialize pick which conversion to call from the variant or from
 * the key they find. When supportCompat is set, deserialize also accepts a bare element, trying
 * the left conversion before the right.
 */
package adapters

import app.concurrency.Either
import java.lang.reflect.Type
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

/**
 * supportCompat turns on the bare-element fallback in deserialize; without it, any input lacking a
 * left or right key yields null.
 */
abstract class EitherAdapter<A, B>(
    private val supportCompat: Boolean,
) : JsonSerializer<Either<A, B>>, JsonDeserializer<Either<A, B>> {
    abstract fun deserializeLeft(context: JsonDeserializationContext, jsonElement: JsonElement): A
    abstract fun deserializeRight(context: JsonDeserializationContext, jsonElement: JsonElement): B
    abstract fun serializeLeft(context: JsonSerializationContext, value: A): JsonElement
    abstract fun serializeRight(context: JsonSerializationContext, value: B): JsonElement

    @Throws(JsonParseException::class)
    override fun deserialize(jsonElement: JsonElement, type: Type, context: JsonDeserializationContext): Either<A, B>? {
        if (jsonElement.isJsonObject) {
            val objectData = jsonElement.asJsonObject
            // Match for standard case
            when {
                // left is checked first, so an object carrying both keys decodes as a Success
                // built from its left value.
                objectData.has("left") -> return Either.Success(value = deserializeLeft(context, objectData.get("left")))
                objectData.has("right") -> return Either.Failure(deserializeRight(context, objectData.get("right")))
            }
        }
        // Each side is tried in turn: an exception or a null result from the left conversion moves
        // on to the right one, and if both fail the method returns null instead of throwing.
        if (supportCompat) {
            // If no match found, try to deserialize the element itself as left or right
            try {
                val left = deserializeLeft(context, jsonElement)
                if (left != null) return Either.Success(left)
            } catch (e: Exception) {
                // Not a left value, try right
            }
            try {
                val right = deserializeRight(context, jsonElement)
                if (right != null) return Either.Failure(right)
            } catch (e: Exception) {
                // Neither side matched
            }
        }
        return null
    }

    override fun serialize(either: Either<A, B>, type: Type, context: JsonSerializationContext): JsonElement {
        val objectData = JsonObject()
        when (either) {
            is Either.Success<A> -> objectData.add("left", serializeLeft(context, either.value))
            is Either.Failure<B> ->  objectData.add("right", serializeRight(context, either.value))
        }
        return objectData
    }
}
