/*
 * Holds a message's review status and optional original-message info, parsed from JSON and written
 * back by toJson.
 */
package app.message

import app.concurrency.getObjectOrNull
import app.concurrency.getStringOrNull
import app.concurrency.putValue
import com.google.gson.JsonObject

class MessageReviewInfo(jsonObject: JsonObject) {

    /**
     * A missing or unrecognized status falls back to IN_REVIEW. For example, "approved" gives
     * APPROVED and "rejected" gives IN_REVIEW.
     */
    val status: ReviewStatus = (getStringOrNull(jsonObject, "status")
            ?.let { ReviewStatus.fromValue(it) } ?: ReviewStatus.IN_REVIEW /* default value */)
    val originalMessageInfo: OriginalMessageInfo? = (getObjectOrNull(jsonObject, "original_message_info")
            ?.let { OriginalMessageInfo(it.asJsonObject) })

    fun toJson(): JsonObject {
        return JsonObject().also {
            it.putValue("status", status.value)
            // The key is omitted when there is no original-message info.
            if (originalMessageInfo != null)
                it.putValue(
                    "original_message_info",
                    originalMessageInfo.toJson()
                )
        }
    }

    override fun toString(): String {
        return "MessageReviewInfo(status=$status, originalMessageInfo=$originalMessageInfo)"
    }
}
