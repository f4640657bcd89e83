/*
 * Holds a scheduled message's ID, send time, creation params and status, and converts it to and
 * from a JsonObject. write stores all four under scheduled_* keys with params as a Gson tree, and
 * fromMap reads them back, using keyType to pick the params class. Status is set only inside the
 * class, and equality, hashing and toString ignore it.
 */
package scheduled

import app.concurrency.getLongOrDefault
import app.concurrency.getObjectOrNull
import app.concurrency.getStringOrDefault
import app.concurrency.putValue
import app.state.JsonConverter
import app.config.ScheduledBaseMessageCreateParams
import app.config.ScheduledFileMessageCreateParams
import app.config.ScheduledUserMessageCreateParams
import com.google.gson.JsonObject

/**
 * Schedule information about scheduled messages.
 *
 * @property scheduledMessageId The unique ID of the scheduled message.
 * @property scheduledAt The timestamp of when the message is scheduled to be sent.
 * @property scheduledMessageParams The parameters of the message.
 * @property scheduledStatus The status of the scheduled message.
 */
class ScheduledInfo(
    val scheduledMessageId: Long,
    val scheduledAt: Long,
    val scheduledMessageParams: ScheduledBaseMessageCreateParams?,
) {
    /**
     * Whether the scheduled message is pending, sent, failed, or canceled.
     */
    var scheduledStatus: ScheduledStatus = ScheduledStatus.PENDING
        private set

    /**
     * @suppress
     */
    fun write(map: JsonObject) {
        map.addProperty("scheduled_message_id", scheduledMessageId)
        map.addProperty("scheduled_at", scheduledAt)
        map.putValue("scheduled_status", scheduledStatus.value)
        // Params are serialized by Gson's toJsonTree, and a null params value becomes JsonNull.
        map.add("scheduled_params", JsonConverter.gson.toJsonTree(scheduledMessageParams))
    }

    /**
     * @suppress
     */
    companion object Factory {
        /**
         * @suppress
         */
        fun containsMessageId(map: JsonObject): Boolean = map.has("scheduled_message_id")

        /**
         * @suppress
         */
        fun fromMap(map: JsonObject, keyType: String?): ScheduledInfo {
            // A missing ID or time falls back to 0, so a map without them still yields an object.
            val scheduledMessageId = map.getLongOrDefault("scheduled_message_id", 0L)
            val scheduledAt = map.getLongOrDefault("scheduled_at", 0L)
            val params = map.getObjectOrNull("scheduled_params")?.let {
                // keyType MESG decodes user-message params and FILE decodes file-message params,
                // while any other or null keyType drops params even when present.
                when (keyType) {
                    "MESG" -> JsonConverter.gson.fromJson(it, ScheduledUserMessageCreateParams::class.java)
                    "FILE" -> JsonConverter.gson.fromJson(it, ScheduledFileMessageCreateParams::class.java)
                    else -> null
                }
            }
            return ScheduledInfo(
                scheduledMessageId,
                scheduledAt,
                params
            ).apply {
                // A missing status reads as an empty string, which fromValue maps to PENDING, and
                // in_queue maps to SENT.
                scheduledStatus = ScheduledStatus.fromValue(map.getStringOrDefault("scheduled_status", ""))
            }
        }
    }

    /**
     * Two instances with the same ID, time and params are equal even when their statuses differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScheduledInfo) return false
        if (scheduledMessageId != other.scheduledMessageId) return false
        if (scheduledAt != other.scheduledAt) return false
        if (scheduledMessageParams != other.scheduledMessageParams) return false
        return true
    }

    override fun hashCode(): Int {
        var result = scheduledMessageId.hashCode()
        result = 31 * result + scheduledAt.hashCode()
        // Null params contribute 0, matching equals, which compares params with ==.
        result = 31 * result + (scheduledMessageParams?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ScheduledInfo(scheduledMessageId=$scheduledMessageId, scheduledAt=$scheduledAt, scheduledMessageParams=$scheduledMessageParams)"
    }
}
