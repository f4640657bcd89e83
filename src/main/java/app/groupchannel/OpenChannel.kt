/*
 * Models an open channel and keeps one shared cache of the channels it has entered, keyed by URL;
 * each instance also holds a participant count, an operator list and a custom type read from JSON.
 * enter sends an EnterChannelRequest through the request queue. On success, onChannelEntered
 * caches the channel and calls connect, which submits a ChannelConnectTask to the channel
 * manager's executor to fetch the channel, and the caller hears the fetch's error or null. On
 * failure, the request error goes straight to the callback. reconnectAll re-enters every cached
 * channel in turn and drops those that fail. The operator list is guarded by the instance monitor,
 * so readers go through getOperatorsCopy.
 */
package app.groupchannel

import androidx.annotation.WorkerThread
import app.broadcast.ChannelManager
import app.callbacks.ExceptionCallback
import app.concurrency.ExecutorUtils
import app.concurrency.Response
import app.concurrency.asObjectOrNull
import app.concurrency.getArrayOrNull
import app.concurrency.getIntOrNull
import app.concurrency.getStringOrNull
import app.concurrency.putValue
import app.concurrency.runOnCallbackThread
import app.concurrency.toJsonArray
import app.chat.ChatClient as ChatSdk
import app.error.SendbirdException
import app.error.InvalidArgumentsException
import app.log.Logger
import app.message.send.MessageCommands
import app.sdk.AppContext
import app.user.CurrentUser
import command.EnterChannelRequest
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import com.google.gson.JsonObject

class OpenChannel internal constructor(
    context: AppContext,
    channelManager: ChannelManager,
    messageManager: MessageCommands,
    json: JsonObject,
) : BaseChannel(context, messageManager, channelManager, json) {
    /**
     * All instances share this state. The map is a ConcurrentHashMap, but writes and the snapshot
     * read also lock on it, while hasChannel reads it without the lock.
     */
    companion object {
        // all of cached open channels
        private val channelMap: MutableMap<String, OpenChannel> = ConcurrentHashMap()

        @JvmSynthetic
        internal fun cacheChannel(channel: OpenChannel) {
            // With no current user nothing is cached, so such a channel is never re-entered by
            // reconnectAll.
            if (ChatSdk.getCurrentUser() == null) return

            synchronized(channelMap) {
                // Keyed by URL, so caching the same URL again replaces the earlier instance.
                channelMap[channel.url] = channel
            }
        }

        @JvmSynthetic
        @WorkerThread
        internal fun clearCache() {
            synchronized(channelMap) {
                channelMap.clear()
            }
        }

        @JvmSynthetic
        @WorkerThread
        internal fun enterBlocking(channel: OpenChannel) {
            // Turns the callback-based enter into a blocking call and rethrows any reported error
            // on the calling thread.
            var error: SendbirdException? = null
            val lock = CountDownLatch(1)
            channel.enter(forceRefresh = false) { e: SendbirdException? ->
                error = e
                lock.countDown()
            }
            // Waits with no timeout until the enter callback runs, which happens only after both
            // the request and the follow-up fetch.
            lock.await()
            // error is written on the callback thread; the countDown/await pair makes that write
            // visible here.
            error?.also { throw it }
        }

        @JvmSynthetic
        internal fun getCachedChannels(): List<OpenChannel> {
            synchronized(channelMap) {
                // Returns a snapshot, so callers can iterate it while other threads change the
                // cache.
                return channelMap.values.toList()
            }
        }

        @JvmSynthetic
        internal fun hasChannel(url: String): Boolean
                = channelMap.containsKey(url)

        /** An entered open channel is pending until it is left, banned or deleted. */
        @JvmSynthetic
        internal fun isPending(url: String): Boolean = hasChannel(url)

        /**
         * Leaving the pending state means dropping the channel from the cache.
         */
        @JvmSynthetic
        internal fun clearPending(url: String) = removeChannel(url)

        @JvmSynthetic
        internal fun removeChannel(url: String) {
            synchronized(channelMap) {
                channelMap.remove(url)
            }
        }

        @WorkerThread
        @Throws(Exception::class)
        internal fun reconnectAll() {
            val list = getCachedChannels()
            Logger.debug("Enter open channels: ${list.size}")
            // When the connection state does not allow entering, the cache stays as it is and
            // nothing is removed.
            if (!ChatSdk.chatMain.connectionState.canEnterChannels()) return

            // Channels are entered one at a time on this thread, and any exception counts as a
            // failure without stopping the loop. For example, if the second of three cached
            // channels fails, only the second is removed.
            val failed = list.filterNot {
                var success = false
                try {
                    enterBlocking(it)
                    success = true
                } catch (e: Exception) {
                }
                success
            }
            for (failedChannel in failed) {
                removeChannel(failedChannel.url)
            }
        }

        private fun notifyComplete(
            handler: ExceptionCallback?,
            e: SendbirdException?,
        ) {
            // Runs the handler directly on the current thread, unlike the failure branch below,
            // which goes through runOnCallbackThread.
            if (handler != null) {
                handler.onException(e)
            }
        }

        private fun onChannelEntered(
            channel: OpenChannel,
            handler: ExceptionCallback?,
            l: Response<*>,
        ) {
            // Only a successful entry is cached and then reloaded. The handler hears nothing until
            // that reload finishes, so a fetch error is reported even though the channel was
            // entered and cached.
            if (l is Response.Success) {
                cacheChannel(channel)
                channel.connect { g: SendbirdException? ->
                    notifyComplete(handler, g)
                }
            } else if (l is Response.Failure) {
                runOnCallbackThread(handler) { h: ExceptionCallback ->
                    h.onException(l.error)
                }
            }
        }
    }

    var participantCount = 0
    var operators: MutableList<CurrentUser> = ArrayList()
        private set// must be accessed with synchronized(this)
    var customType: String? = null
        private set

    /**
     * Placed after the property initializers, so operators already holds a list when
     * updateFromJson fills it.
     */
    init {
        applyJson(json)
    }

    override fun applyJson(json: JsonObject) {
        super.applyJson(json)
        updateFromJson(json)
    }

    @Synchronized
    override fun updateOperatorsTimestamp(operators: List<CurrentUser>, ts: Long): Boolean {
        // The local list is replaced only when the base call returns true; a false return leaves
        // operators as they were.
        val updated = super.updateOperatorsTimestamp(operators, ts)
        if (!updated) return false

        this.operators.clear()
        this.operators.addAll(operators)
        return true
    }

    override fun getMyRole(): OpenChannelRole {
        // OPERATOR only when the context's current user has an ID matching some operator's ID;
        // with no user or no ID the role is NONE.
        val currentUser = context.currentUser ?: return OpenChannelRole.NONE
        val myUserId = currentUser.userId ?: return OpenChannelRole.NONE
        return if (getOperatorsCopy().any { it.userId == myUserId }) OpenChannelRole.OPERATOR else OpenChannelRole.NONE
    }

    // Sends the enter request for this channel
    fun enter(forceRefresh: Boolean, callback: ExceptionCallback?) {
        // forceRefresh is passed to the request queue, and the response is handed to
        // onChannelEntered.
        val request = EnterChannelRequest(url)
        context.requestQueue
            .sendCommand(forceRefresh, request) { l: Response<*> ->
                onChannelEntered(this, callback, l)
            }
    }

    /**
     * The copy is taken under the lock, so toString, describe, toJson and getMyRole can iterate it
     * without holding the lock.
     */
    fun getOperatorsCopy(): List<CurrentUser> = synchronized(this) { operators.toList() }

    @Synchronized
    internal fun updateFromJson(json: JsonObject) {
        // Each field changes only when its key is present and parses; otherwise the earlier value
        // stays.
        json.getIntOrNull("participant_count")?.also {
            participantCount = it
        }
        // A present operators array replaces the whole list and skips non-object elements, so an
        // empty array clears it, while a missing array keeps the old list.
        json.getArrayOrNull("operators")
            ?.mapNotNull { it.asObjectOrNull() }
            ?.map { CurrentUser(context, it) }
            ?.also {
                operators.clear()
                operators.addAll(it)
            }
        json.getStringOrNull("custom_type")?.also {
            customType = it
        }
    }

    /**
     * Runs on the channel manager's executor. It fetches the channel and reports only an error or
     * null, never the channel itself.
     */
    internal class ChannelConnectTask(
        val channelManager: ChannelManager,
        val channelType: ChannelType,
        val forceRefresh: Boolean,
        val url: String,
        val cachePolicy: Boolean,
        val callback: ExceptionCallback?,
    ) : Callable<Unit> {
        override fun call() {
            connect()
        }

        private fun connect() {
            val channel: OpenChannel
            try {
                // A fetch that returns without throwing leads to a null error, which means
                // success, being reported.
                channel = channelManager.fetchChannel(
                    channelType, forceRefresh, url, cachePolicy
                ) as OpenChannel
            } catch (g: SendbirdException) {
                // Only SendbirdException is caught; any other exception leaves call() without reaching
                // the callback.
                runOnCallbackThread(callback, ErrorNotifier(g))
                return
            }
            runOnCallbackThread(callback, ErrorNotifier(null))
        }
    }

    /**
     * Function object passed to runOnCallbackThread. It carries a fixed error, with null meaning
     * success, and gives it to whatever callback it is invoked with.
     */
    private class ErrorNotifier(val error: SendbirdException?) : (ExceptionCallback) -> Unit {
        override fun invoke(callback: ExceptionCallback) {
            deliverError(callback)
        }

        fun deliverError(callback: ExceptionCallback) =
            callback.onException(error)

    }

    // Reloads this channel through the channel manager's worker
    fun connect(callback: ExceptionCallback?) {
        val channelType = ChannelType.OPEN
        val channelUrl = url
        // An empty URL is reported as an InvalidArgumentsException before anything is sent to the
        // executor.
        if (channelUrl.isEmpty()) {
            val error = InvalidArgumentsException("channelUrl shouldn't be empty.")
            Logger.warning(error.message)
            runOnCallbackThread(callback, ErrorNotifier(error))
            return
        }
        // Built with forceRefresh and cachePolicy both false.
        val task = ChannelConnectTask(
            channelManager,
            channelType,
            false,
            channelUrl,
            false,
            callback
        )
        // A null from trySubmit means the executor did not accept the task, so the callback gets a
        // SendbirdException carrying the code shown.
        if (ExecutorUtils.trySubmit(channelManager.executor, task) == null) {
            runOnCallbackThread(callback,
                ErrorNotifier(SendbirdException("Couldn't handle getChannel() in worker.",
                    800220)))
        }
    }

    override fun toString(): String
            = "${super.toString()}\n" +
            "OpenChannel{" +
            "participantCount=$participantCount" +
            ", operators=${getOperatorsCopy()}" +
            ", customType='$customType'" +
            "}"

    /**
     * Same layout as toString, but built on the base describe().
     */
    override fun describe(): String
            = "${super.describe()}\n" +
            "OpenChannel{" +
            "participantCount=$participantCount" +
            ", operators=${getOperatorsCopy()}" +
            ", customType='$customType'" +
            "}"

    /**
     * Adds to the base JSON: channel_type is always the open value, and operators are serialized
     * from a locked copy.
     */
    override fun toJson(result: JsonObject): JsonObject {
        val json = super.toJson(result)
        json.addProperty("channel_type", ChannelType.OPEN.value)
        json.addProperty("participant_count", participantCount)
        json.putValue("custom_type", customType)
        json.add(
            "operators",
            getOperatorsCopy().map { it.toJson() }.toJsonArray())
        return json
    }
}
