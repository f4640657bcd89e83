/*
 * Gives edit commands the pre-edit values read from the payload's "old_values" object.
 */
package command

import app.concurrency.getObjectOrNull
import app.concurrency.getStringListOrDefault
import app.concurrency.getStringOrNull
import app.message.MentionType
import protocol.CommandType

internal sealed class UpdateMessageCommand(type: CommandType, payload: String) :
    ReceiveCommand(type, payload) {
    val oldValues = json.getObjectOrNull(key = "old_values")
    /**
     * Without old_values both old fields are null; when old_values lacks mentioned_user_ids, the
     * ids default to an empty list.
     */
    val oldMentionType = oldValues?.getStringOrNull(key = "mention_type")?.let { MentionType.from(it) }
    val oldMentionedUserIds =
        oldValues?.getStringListOrDefault(key = "mentioned_user_ids", defaultValue = listOf())

    override fun toString(): String {
        return "ReceivedUpdateMessageCommand(oldValues=$oldValues, oldMentionType=$oldMentionType, oldMentionedUserIds=$oldMentionedUserIds) " + super.toString()
    }
}
