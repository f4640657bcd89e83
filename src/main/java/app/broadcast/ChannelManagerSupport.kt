package app.broadcast

import app.concurrency.getIntOrNull
import app.message.BaseMessage
import app.messagecollection.BaseCollection
import app.messagecollection.GroupChannelCollection
import app.callbacks.GroupChannelListHandler
import command.GroupChannelMemberCountData
import command.MessageUpdateCommand
import com.google.gson.JsonObject

/** For logs: the kind of collection, its instance id and its user. */
internal fun BaseCollection.describe(): String = "${javaClass.simpleName}(instanceId=$instanceId, userId=$userId)"

internal fun GroupChannelCollection.setCollectionHandler(handler: GroupChannelListHandler?) = setHandler(handler)

/** The counts of one channel in a member-count (MCNT) event; null where the event has none. */
internal val GroupChannelMemberCountData.memberCount: Int?
    get() = obj.getIntOrNull("member_count")

internal val GroupChannelMemberCountData.joinedMemberCount: Int?
    get() = obj.getIntOrNull("joined_member_count")

/** The message's auto-resend flag, as the DB column "auto_resend_registered" stores it. */
internal val BaseMessage.isAutoResendRegistered: Boolean
    get() = autoResendRegistered

/** The body that the update command sends, for logs. */
internal val MessageUpdateCommand.json: JsonObject
    get() = buildBody()
