/*
 * Wraps a GroupChannel built from the same JSON and adds feed state: a category filter flag, a
 * category list and a last read time. Name, URL and creation time are read and written through the
 * wrapped channel. applyJson updates the wrapped channel first and then the feed fields. If the
 * wrapped channel's last read value has risen past a nonzero stored time, it schedules
 * notifyMyLastReadUpdated, which reports the read to the channel manager. toJson writes the
 * wrapped channel's fields and then sets the feed type.
 */
package app.groupchannel

import app.broadcast.ChannelManager
import app.concurrency.ExecutorFactory
import app.concurrency.ExecutorUtils
import app.concurrency.Milliseconds
import app.concurrency.getBooleanOrDefault
import app.concurrency.getObjectListOrDefault
import app.concurrency.toJsonArray
import app.error.SendbirdException
import app.log.Logger
import app.message.send.MessageCommands
import app.sdk.AppContext
import com.google.gson.JsonObject

class FeedChannel internal constructor(context: AppContext, channelManager: ChannelManager, messageManager: MessageCommands, data: JsonObject) : BaseChannel(context, messageManager, channelManager, data) {
    /**
     * Declared before init, so it already exists when the init block calls applyJson, which then
     * applies the same data to it again.
     */
    val groupChannel = GroupChannel(context, channelManager, messageManager, data)

    @JvmField
    var isCategoryFilterEnabled: Boolean = false

    @JvmField
    var lastReadTime: Long = 0L

    @JvmField
    var categories: List<NotificationFilter> = emptyList()

    val isLabelEnabled: Boolean
        get() = groupChannel.isTemplateLabelEnabled()

    override var name: String
        get() = groupChannel.name
        set(value) {
            groupChannel.nameInternal = value
        }

    override var url: String
        get() = groupChannel.url
        set(value) {
            groupChannel.urlInternal = value
        }

    override var createdAtRaw: Long
        get() = groupChannel.createdAtRaw
        set(value) {
            groupChannel.createdAt = Milliseconds(value).value
        }

    val latestTimestamp: Long
        get() = groupChannel.myLastRead

    /**
     * lastReadTime is still 0 here, so the first applyJson never schedules a notification.
     */
    init {
        applyJson(data)
    }

    fun notifyMyLastReadUpdated() {
        Logger.debug(">> FeedChannel::notifyMyLastReadUpdated()")
        lastReadTime = latestTimestamp

        channelManager.markAsRead(this, latestTimestamp)
    }

    override fun applyJson(data: JsonObject) {
        groupChannel.applyJson(data)

        isCategoryFilterEnabled = data.getBooleanOrDefault("is_category_filter_enabled", false)

        // Entries whose NotificationFilter constructor throws SendbirdException are dropped
        // instead of failing the whole update.
        categories = data.getObjectListOrDefault("categories", emptyList())
            .mapNotNull {
                try {
                    NotificationFilter(it)
                } catch (e: SendbirdException) {
                    null
                }
            }

        // Only a rise from an already known time counts: a stored 100 and a new 150 trigger it,
        // while a stored 0, or 150 against 150, do not.
        val isNewTimestamp = lastReadTime != 0L && lastReadTime < latestTimestamp
        lastReadTime = latestTimestamp

        if (isNewTimestamp) {
            // Runs later on the shared executor, and notifyMyLastReadUpdated reads latestTimestamp
            // again at that time.
            ExecutorUtils.submit(ExecutorFactory.instance, "ntf-mlr") { notifyMyLastReadUpdated() }
        }
    }

    @Synchronized
    override fun toJson(data: JsonObject): JsonObject {
        groupChannel.toJson(data)

        // Written after groupChannel.toJson, so the feed type replaces any type the wrapped
        // channel wrote.
        data.addProperty("channel_type", ChannelType.FEED.value)
        data.addProperty("is_category_filter_enabled", isCategoryFilterEnabled)
        data.add("categories", categories.map { it.toJson() }.toJsonArray())
        return data
    }

    override fun toString(): String {
        return "FeedChannel(groupChannel=$groupChannel) ${super.toString()}, isCategoryFilterEnabled=$isCategoryFilterEnabled, isLabelEnabled=$isLabelEnabled, categories=$categories"
    }

    override fun describe(): String {
        return "FeedChannel(groupChannel=${groupChannel.describe()} ${super.describe()}, isCategoryFilterEnabled=$isCategoryFilterEnabled, isLabelEnabled=$isLabelEnabled, categories=$categories)"
    }

    companion object
}
