/*
 * Decodes a channel event from the socket into typed fields, each read once at construction. The
 * category comes from the numeric cat code. Other fields come from the top-level object or its
 * data child, and default to empty, zero, null or false when a key is missing. The meta-data and
 * meta-counter maps and key lists are filled only for their own category, so other events show
 * them empty.
 */
package app.broadcast

import app.concurrency.getBooleanOrDefault
import app.concurrency.getBooleanOrNull
import app.concurrency.getIntOrDefault
import app.concurrency.getLongOrDefault
import app.concurrency.getLongOrNull
import app.concurrency.getObjectListOrDefault
import app.concurrency.getObjectOrNull
import app.concurrency.getStringOrDefault
import app.concurrency.getStringOrNull
import app.groupchannel.ChannelType
import app.sdk.AppContext
import app.user.Member
import app.user.User
import com.google.gson.JsonObject

/**
 * Kind of a channel event (SYEV); [code] is the "cat" value on the wire.
 */
internal enum class ChannelEventCategory(val code: Int) {
    /**
     * NONE is what from returns for a missing or unknown cat code.
     */
    NONE(0),
    CHANNEL_ENTER(10102),
    CHANNEL_EXIT(10103),
    USER_CHANNEL_MUTE(10201),
    USER_CHANNEL_UNMUTE(10200),
    USER_CHANNEL_BAN(10601),
    USER_CHANNEL_UNBAN(10600),
    CHANNEL_FREEZE(10701),
    CHANNEL_UNFREEZE(10700),
    TYPING_START(10900),
    TYPING_END(10901),
    CHANNEL_JOIN(10000),
    CHANNEL_LEAVE(10001),
    CHANNEL_OPERATOR_CHANGED(10002),
    CHANNEL_INVITE(10020),
    CHANNEL_DECLINE_INVITE(10022),
    CHANNEL_PROP_CHANGED(11000),
    CHANNEL_DELETED(12000),
    CHANNEL_META_DATA_CHANGED(11100),
    CHANNEL_META_COUNTERS_CHANGED(11200),
    CHANNEL_PINNED_MESSAGE_UPDATED(11300),
    CHANNEL_HIDDEN(13000),
    CHANNEL_UNHIDDEN(13001);

    /**
     * Events whose effect on the channel is not carried in full by the event, so a cached channel
     * is fetched again before it is handled.
     */
    fun useWithoutCache(): Boolean = this == CHANNEL_PROP_CHANGED || this == CHANNEL_OPERATOR_CHANGED

    companion object {
        /**
         * Linear scan over the values; an unknown code such as 99999 maps to NONE instead of
         * throwing.
         */
        fun from(code: Int): ChannelEventCategory = values().firstOrNull { it.code == code } ?: NONE
    }
}

/**
 * A channel event (SYEV): "cat", "channel_url", "channel_type", "ts", "data" and, for some kinds,
 * "channel" (the whole channel object).
 */
internal class ChannelEvent(context: AppContext, obj: JsonObject) {
    val category: ChannelEventCategory = ChannelEventCategory.from(obj.getIntOrDefault("cat", 0))
    val channelUrl: String = obj.getStringOrDefault("channel_url", "")
    /**
     * A missing or unknown channel_type counts as GROUP.
     */
    val channelType: ChannelType = obj.getStringOrNull("channel_type")
        .let { type -> ChannelType.values().firstOrNull { it.value == type } ?: ChannelType.GROUP }
    val isOpenChannel: Boolean get() = channelType == ChannelType.OPEN
    val ts: Long = obj.getLongOrDefault("ts", 0L)
    val data: JsonObject? = obj.getObjectOrNull("data")
    val channelObject: JsonObject? = obj.getObjectOrNull("channel")
    val hasBot: Boolean? = data?.getBooleanOrNull("has_bot")
    val hasAiBot: Boolean? = data?.getBooleanOrNull("has_ai_bot")

    /**
     * users and invitees become Member objects, and operators become User objects. Each list is
     * empty when data or its key is missing.
     */
    val joinedMembers: List<Member> = (data?.getObjectListOrDefault("users", emptyList())
        ?: emptyList()).map { Member(context, it) }
    val inviter: User? = data?.getObjectOrNull("inviter")?.let { User(context, it) }
    val invitees: List<Member> = (data?.getObjectListOrDefault("invitees", emptyList())
        ?: emptyList()).map { Member(context, it) }
    val invitee: Member? = data?.getObjectOrNull("invitee")?.let { Member(context, it) }
    val invitedAt: Long? = data?.getLongOrNull("invited_at")
    /**
     * Read as a Long but exposed as Number; null when data or the key is missing.
     */
    val participantCount: Number? = data?.getLongOrNull("participant_count")
    val operators: List<User> = (data?.getObjectListOrDefault("operators", emptyList())
        ?: emptyList()).map { User(context, it) }
    val isFrozen: Boolean? = data?.getBooleanOrNull("freeze")
    /**
     * A missing data object and a missing key both give false.
     */
    val hidePreviousMessages: Boolean = data?.getBooleanOrDefault("hide_previous_messages", false) ?: false
    /**
     * Zero when data or ts_message_offset is missing.
     */
    val messageOffset: Long = data?.getLongOrDefault("ts_message_offset", 0L) ?: 0L
    val allowAutoUnhide: Boolean? = data?.getBooleanOrNull("allow_auto_unhide")
    val isPublic: Boolean? = data?.getBooleanOrNull("is_public")
    val isDiscoverable: Boolean? = data?.getBooleanOrNull("is_discoverable")

    /**
     * Declared after category, so the helpers see it already set when these initializers run.
     * Placed above category, they would find it unset and every map would be empty.
     */
    val createdMetaData: Map<String, String> = strings("created")
    val updatedMetaData: Map<String, String> = strings("updated")
    /**
     * Both kinds keep their removed keys under "deleted"; keys uses the category to decide which
     * list receives them.
     */
    val deletedMetaDataKeys: List<String> = keys(ChannelEventCategory.CHANNEL_META_DATA_CHANGED)
    val createdMetaCounters: Map<String, Int> = ints("created")
    val updatedMetaCounters: Map<String, Int> = ints("updated")
    val deletedMetaCounterKeys: List<String> = keys(ChannelEventCategory.CHANNEL_META_COUNTERS_CHANGED)

    /**
     * Each value is read with asString, so a created object {"k":"v"} yields the entry k to v.
     */
    private fun strings(key: String): Map<String, String> =
        if (category != ChannelEventCategory.CHANNEL_META_DATA_CHANGED) emptyMap()
        else data?.getObjectOrNull(key)?.entrySet()?.associate { it.key to it.value.asString } ?: emptyMap()

    /**
     * Each value is read with asInt, so a created object {"clicks":3} yields the entry clicks to
     * 3.
     */
    private fun ints(key: String): Map<String, Int> =
        if (category != ChannelEventCategory.CHANNEL_META_COUNTERS_CHANGED) emptyMap()
        else data?.getObjectOrNull(key)?.entrySet()?.associate { it.key to it.value.asInt } ?: emptyMap()

    /**
     * A deleted entry that is missing or not an array gives an empty list.
     */
    private fun keys(kind: ChannelEventCategory): List<String> =
        if (category != kind) emptyList()
        else data?.get("deleted")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()

    override fun toString(): String = "ChannelEvent(category=$category, channelUrl='$channelUrl', ts=$ts)"
}
