package adapters

import app.concurrency.Either
import java.lang.reflect.Type
import ma.i_2
import ma.j_2
import ma.k_2
import ma.n_2
import ma.o_2
import ma.r_2
import ma.s_2

abstract class EitherAdapter<A, B>(
    private val supportCompat: Boolean,
) : s_2<Either<A, B>>, j_2<Either<A, B>> {
    abstract fun deserializeLeft(context: i_2, jsonElement: k_2): A
    abstract fun deserializeRight(context: i_2, jsonElement: k_2): B
    abstract fun serializeLeft(context: r_2, value: A): k_2
    abstract fun serializeRight(context: r_2, value: B): k_2

    @Throws(o_2::class)
    override fun deserialize(jsonElement: k_2, type: Type, context: i_2): Either<A, B>? {
        if (jsonElement.B()) {
            val objectData = jsonElement.k()
            // Match for standard case
            when {
                // "left" is checked first, so it wins when both keys are present. Left maps to
                // Success and right to Failure.
                objectData.L("left") -> return Either.Success(value = deserializeLeft(context, objectData.J("left")))
                objectData.L("right") -> return Either.Failure(deserializeRight(context, objectData.J("right")))
            }
        }
        // Fallback tries the whole element as left first, then right. A side that throws or
        // returns null falls through, and input valid for both reads as left.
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
        // Null when neither a wrapper key nor the fallback yields a value.
        return null
    }

    /**
     * Writes a single-key wrapper, "left" or "right", the shape deserialize matches first.
     */
    override fun serialize(either: Either<A, B>, type: Type, context: r_2): k_2 {
        val objectData = n_2()
        when (either) {
            is Either.Success<A> -> objectData.D("left", serializeLeft(context, either.value))
            is Either.Failure<B> ->  objectData.D("right", serializeRight(context, either.value))
        }
        return objectData
    }
}
