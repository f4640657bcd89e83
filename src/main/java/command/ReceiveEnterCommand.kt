/*
 * Reads enter fields from the JSON that the base class already parsed. A missing channel_url or
 * subchannel_id becomes "", missing enter_ts and edge_ts become 0, and a missing participant_count
 * stays null.
 */
package command

import protocol.CommandType
import app.concurrency.getIntOrNull
import app.concurrency.getLongOrDefault
import app.concurrency.getStringOrDefault

class ReceiveEnterCommand(payload: String) : ReceiveCommand(CommandType.ENTR, payload) {
    val channelUrl = json.getStringOrDefault("channel_url", "")
    val participantCount = json.getIntOrNull("participant_count")
    val enterTs = json.getLongOrDefault("enter_ts", 0)
    val edgeTs = json.getLongOrDefault("edge_ts", 0)
    val subchannelId = json.getStringOrDefault("subchannel_id", "")
}
