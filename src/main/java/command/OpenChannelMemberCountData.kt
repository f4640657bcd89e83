package command

import com.google.gson.JsonObject

/**
 * Represents open channel member count data.
 */
internal data class OpenChannelMemberCountData(
    val obj: JsonObject,
    val channelUrl: String,
    val ts: Long,
    val participantCount: Int,
)
