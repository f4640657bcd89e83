/*
 * Holds one group channel's member count entry along with its raw JSON.
 */
package command

import com.google.gson.JsonObject

data class GroupChannelMemberCountData(
    val obj: JsonObject,
    val channelUrl: String,
    val ts: Long,
)
