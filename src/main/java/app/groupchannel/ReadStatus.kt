/*
 * Holds one reader's read timestamp for a channel. fromJson returns null when the user object or
 * ts is missing; a missing channel_url becomes an empty string and a missing channel_type becomes
 * the group type.
 */
package app.groupchannel

import app.concurrency.getLongOrNull
import app.concurrency.getObjectOrNull
import app.concurrency.getStringOrDefault
import app.concurrency.HashCodes.hashAll
import app.sdk.AppContext
import app.user.CurrentUser
import com.google.gson.JsonObject

// Represents read-status.
class ReadStatus(val user: CurrentUser, val timestamp: Long, val channelUrl: String, val channelType: String) {
    /** The user who read. */
    val reader: CurrentUser
        get() = user

    companion object {
        fun fromJson(context: AppContext, json: JsonObject): ReadStatus? {
            val user = json.getObjectOrNull("user")?.let { CurrentUser(context, it) } ?: return null
            val ts = json.getLongOrNull("ts") ?: return null
            val url = json.getStringOrDefault("channel_url", "")
            val channelType = json.getStringOrDefault("channel_type", ChannelType.GROUP.value)
            return ReadStatus(user, ts, url, channelType)
        }
    }

    /**
     * channelType is left out of equality and hashing, so two statuses with the same user, URL and
     * timestamp are equal even if their types differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other::class.java != ReadStatus::class.java)
            return false
        val read = other as ReadStatus
        return channelUrl == read.channelUrl &&
                timestamp == read.timestamp &&
                user == read.user
    }

    /**
     * Hashes the same three fields that equals compares, keeping equal objects' hashes equal.
     */
    override fun hashCode(): Int = hashAll(channelUrl, timestamp, user)

    override fun toString(): String
            = "ReadStatus{" +
            "reader=$user" +
            ", timestamp=$timestamp" +
            ", channelUrl='$channelUrl'" +
            ", channelType='$channelType'" +
            "}"
}
