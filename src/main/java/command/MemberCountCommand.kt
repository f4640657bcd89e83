/*
 * Parses an MCNT payload into separate lists for group channels and open channels. An entry
 * missing any required field is dropped on its own, without failing the whole command.
 */
package command

import app.concurrency.getIntOrNull
import app.concurrency.getLongOrNull
import app.concurrency.getObjectListOrDefault
import app.concurrency.getStringOrNull
import com.google.gson.JsonObject
import protocol.CommandType

/**
 * MCNT
 * Get current number of members of specific channels
 *
 * "group_channels" : ["channel_url" : "", "ts": Long]
 * "open_channels" : ["channel_url": "", "ts": Long, "participant_count": Int]
 */
internal class MemberCountCommand(payload: String) :
    ReceiveCommand(CommandType.MCNT, payload) {
    val groupChannels: List<GroupChannelMemberCountData>
    val openChannels: List<OpenChannelMemberCountData>

    init {
        // For example, [{"channel_url":"a","ts":5},{"channel_url":"b"}] yields only "a", since "b"
        // has no ts; a missing key yields an empty list.
        groupChannels = json.getObjectListOrDefault(key = "group_channels", defaultValue = listOf())
            .map { obj: JsonObject ->
                var data: GroupChannelMemberCountData? = null
                obj.getStringOrNull("channel_url")?.let { channelUrl ->
                    obj.getLongOrNull("ts")?.let { ts ->
                        data = GroupChannelMemberCountData(obj, channelUrl, ts)
                    }
                }
                data
            }.filter { it != null }.let {
                // The filter has already removed every null, so the cast only narrows the element
                // type.
                @Suppress("UNCHECKED_CAST")
                it as List<GroupChannelMemberCountData>
            }
        // Open channel entries also need participant_count, so one that has a URL and ts but no
        // count is dropped.
        openChannels = json.getObjectListOrDefault(key = "open_channels", defaultValue = listOf())
            .map { obj: JsonObject ->
                var data: OpenChannelMemberCountData? = null
                obj.getStringOrNull("channel_url")?.let { channelUrl ->
                    obj.getLongOrNull("ts")?.let { ts ->
                        obj.getIntOrNull("participant_count")?.let { count ->
                            data = OpenChannelMemberCountData(obj, channelUrl, ts, count)
                        }
                    }
                }
                data
            }.filter { it != null }.let {
                @Suppress("UNCHECKED_CAST")
                it as List<OpenChannelMemberCountData>
            }
    }
}
