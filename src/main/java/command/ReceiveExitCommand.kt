/*
 * Reads the same fields as the enter command except enter_ts. Absent strings become "", an absent
 * edge_ts becomes 0, and an absent participant_count stays null.
 */
package command

import protocol.CommandType
import app.concurrency.getIntOrNull
import app.concurrency.getLongOrDefault
import app.concurrency.getStringOrDefault

class ReceiveExitCommand(payload: String) : ReceiveCommand(CommandType.EXIT, payload) {
    val channelUrl = json.getStringOrDefault("channel_url", "")
    val participantCount = json.getIntOrNull("participant_count")
    val edgeTs = json.getLongOrDefault("edge_ts", 0)
    val subchannelId = json.getStringOrDefault("subchannel_id", "")
}
