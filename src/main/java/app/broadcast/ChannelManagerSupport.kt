/*
 * Holds small read helpers for the broadcast code: a log label built from a collection's class
 * name, instance id and user id, and member counts read from a member-count event's raw object,
 * null when absent.
 */
package app.broadcast

import app.concurrency.getIntOrNull
import app.messagecollection.BaseCollection
import command.GroupChannelMemberCountData

/** For logs: the kind of collection, its instance id and its user. */
internal fun BaseCollection.describe(): String = "${javaClass.simpleName}(instanceId=$instanceId, userId=$userId)"

/** The counts of one channel in a member-count (MCNT) event; null where the event has none. */
internal val GroupChannelMemberCountData.memberCount: Int?
    get() = obj.getIntOrNull("member_count")

internal val GroupChannelMemberCountData.joinedMemberCount: Int?
    get() = obj.getIntOrNull("joined_member_count")
