/*
 * Holds the state that open, group and feed channels share, fills it from a server JSON payload
 * and writes it back, and passes message operations on to the message command layer. applyJson
 * reads the payload into the fields, and toJson writes the same keys back out. ChannelSerializer
 * and the companion's deserialize turn that JSON into bytes and back, rebuilding a channel through
 * the channel manager from its channel_type. Stored timestamps guard the operators and
 * pinned-message updates, so an update that is not newer is ignored. Several getters and most
 * message methods call ensureNotFeed first, so on a feed channel they throw
 * OperationNotSupportedException. Send, copy, meta-array and translate calls hand off to
 * messageManager, and the outcome reaches the caller's handler through runOnCallbackThread.
 */
package app.groupchannel

import app.broadcast.ChannelManager
import app.broadcast.RefreshResult
import app.concurrency.HashCodes
import app.concurrency.Milliseconds
import app.concurrency.MetaDataCache
import app.concurrency.Response
import app.concurrency.getBooleanOrDefault
import app.concurrency.getLongListOrDefault
import app.concurrency.getLongOrDefault
import app.concurrency.getLongOrNull
import app.concurrency.getObjectOrDefault
import app.concurrency.getObjectOrNull
import app.concurrency.getStringMap
import app.concurrency.getStringOrDefault
import app.concurrency.getStringOrNull
import app.concurrency.runOnCallbackThread
import app.concurrency.putCollectionIfNotEmpty
import app.concurrency.putIf
import app.concurrency.putValue
import app.concurrency.toJsonObject
import app.concurrency.wrapCallback
import app.concurrency.wrapInterceptor
import app.concurrency.wrapListener
import app.error.OperationNotSupportedException
import app.error.SendbirdException
import app.message.BaseMessage
import app.message.SingleFileMessage
import app.message.MessageFactories
import app.message.MessageMetaArray
import app.message.MultipleFilesMessage
import app.message.UserMessage
import app.message.send.MessageCommands
import app.sdk.AppContext
import app.state.Serializer
import app.callbacks.UserMessageCallback
import app.callbacks.FileProgressCallback
import app.callbacks.FileUploadCallback
import app.callbacks.MessageResultCallback
import app.callbacks.ReactionEventCallback
import app.callbacks.SingleMessageCallback
import app.config.FileMessageCreateParams
import app.config.UserMessageCreateParams
import com.google.gson.JsonObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import app.log.Logger
import request.GetMuteInfoRequest
import app.chat.ChatClient
import app.user.CurrentUser

/**
 * Equality and the hash code depend only on url, so two instances with the same channel URL count
 * as equal even when their other fields differ.
 */
abstract class BaseChannel internal constructor(
    val context: AppContext,
    internal val messageManager: MessageCommands,
    internal val channelManager: ChannelManager,
    obj: JsonObject
) {
    /**
     * Backing value for the overridable url property: the base accessors read and write here,
     * while a subclass may override url itself.
     */
    internal var _url: String = ""

    open var url: String
        get() = _url
        set(value) {
            _url = value
        }

    internal var _name: String = ""

    open var name: String
        get() = _name
        set(value) {
            _name = value
        }

    /**
     * Held in milliseconds: applyJson multiplies the payload's seconds by 1000 and toJson divides
     * back, so created_at 5 is stored as 5000.
     */
    internal var _createdAt: Long = 0L // epoch-millis

    open var createdAt: Long
        get() = _createdAt
        set(value) {
            _createdAt = value
        }

    /**
     * Reads and writes go through the overridable createdAt, so any subclass override of createdAt
     * applies here too.
     */
    open var createdAtRaw: Long
        get() = createdAt
        set(value) {
            createdAt = value
        }

    /**
     * Reading throws on a feed channel, and it can only be written inside this class, which
     * applyJson does.
     */
    var data: String = ""
        get() {
            ensureNotFeed()
            return field
        }
        private set

    var coverUrl: String = ""
        get() {
            ensureNotFeed()
            return field
        }
        private set

    /**
     * Unlike its neighbours this has a public setter, and setFrozen also writes it.
     */
    var isFrozen: Boolean = false
        get() {
            ensureNotFeed()
            return field
        }

    var isEphemeral = false
        get() {
            ensureNotFeed()
            return field
        }
        private set

    /**
     * isExpired returns this flag directly.
     */
    open var isDirty: Boolean = false

    open var latestPinnedMessage: BaseMessage? = null
        get() {
            ensureNotFeed()
            return field
        }

    /**
     * Timestamp of the last accepted operators update; it starts at 0, so any positive timestamp
     * is accepted the first time.
     */
    private var operatorsUpdatedAt = 0L

    /**
     * Metadata map stored with the timestamp of its last change; applyJson replaces it wholesale,
     * while putMetaData and deleteMetaData change it by key with a send time.
     */
    private val cachedMetaData = MetaDataCache<String, String>()

    /**
     * applyJson overwrites this only when the payload carries the key, and toJson writes it only
     * when it is above 0.
     */
    var messageCollectionLastAccessedAt: Long = 0

    open var pinnedMessageIds: List<Long> = emptyList()
        /**
         * The getter locks the same monitor as updatePinnedMessage, so a read cannot interleave
         * with that update's assignment.
         */
        @Synchronized get() {
            ensureNotFeed()
            return field
        }

    /**
     * Timestamp of the last accepted pinned update; it moves only when updatePinnedMessage gets a
     * ts.
     */
    private var pinnedAt: Long = 0

    /**
     * Missing keys reset their fields to defaults (empty string, 0, false) rather than keeping the
     * old values. The exceptions are metadata, which needs both metadata and ts, and
     * message_collection_last_accessed_at, which keeps its old value when absent. url is assigned
     * before updatePinnedMessage runs, and that method builds the pinned message with it.
     */
    open fun applyJson(obj: JsonObject) {
        url = obj.getStringOrDefault("channel_url", "")
        name = obj.getStringOrDefault("name", "")
        createdAt = obj.getLongOrDefault("created_at", 0L) * 1000 // Epoch-time
        coverUrl = obj.getStringOrDefault("cover_url", "")
        data = obj.getStringOrDefault("data", "")
        isFrozen = obj.getBooleanOrDefault("freeze", false)
        isEphemeral = obj.getBooleanOrDefault("is_ephemeral", false)

        // A payload with metadata but no ts leaves the cached metadata untouched.
        if (obj.has("metadata") && obj.has("ts")) {
            val metaDataMap = obj.getObjectOrDefault("metadata", JsonObject()).getStringMap()
            val updatedTime = obj.getLongOrDefault("ts", 0L)
            this.cachedMetaData.setAll(metaDataMap, updatedTime)
        }

        val messageCollectionLastAccessedAtCandidate = obj.getLongOrNull("message_collection_last_accessed_at")
        if (messageCollectionLastAccessedAtCandidate != null) {
            messageCollectionLastAccessedAt = messageCollectionLastAccessedAtCandidate
        }
        // Called without ts, so the pinnedAt staleness check is skipped and the pin state is
        // always replaced.
        updatePinnedMessage(obj)
    }

    /**
     * Open is checked before feed, and any other subclass falls through to GROUP.
     */
    val channelType: ChannelType
        get() = when {
        isOpenChannel() -> ChannelType.OPEN
        isFeedChannel() -> ChannelType.FEED
        else -> ChannelType.GROUP
    }

    /**
     * Accepts only a strictly newer timestamp: with 100 stored, 100 returns false and leaves state
     * alone, while 101 is stored and returns true.
     */
    @Synchronized
    open fun updateOperatorsTimestamp(operators: List<CurrentUser>, operatorsUpdatedAt: Long): Boolean {
        if (operatorsUpdatedAt <= this.operatorsUpdatedAt) {
            return false
        }

        this.operatorsUpdatedAt = operatorsUpdatedAt
        return true
    }

    /**
     * Given a ts, an update that is not newer than pinnedAt is rejected: with pinnedAt 50, ts 50
     * returns false and changes nothing, while ts 60 is stored and applied. A missing
     * latest_pinned_message clears the pinned message, and missing ids give an empty list.
     */
    @Synchronized
    internal fun updatePinnedMessage(obj: JsonObject, ts: Long? = null): Boolean {
        val latestPinnedMessageJson = obj.getObjectOrNull("latest_pinned_message")
        val pinnedMessageIds = obj.getLongListOrDefault("pinned_message_ids", emptyList())
        Logger.debug("updatePinnedMessage(). ts: $ts, latest_pinned_message:$latestPinnedMessageJson, pinned_message_ids:$pinnedMessageIds")

        if (ts != null) {
            if (ts <= pinnedAt) {
                return false
            }
            pinnedAt = ts
        }

        // The message is built with this channel's current url and channelType, so url must
        // already be set.
        latestPinnedMessage = latestPinnedMessageJson?.let { json ->
            MessageFactories.createFromJson(context, channelManager, json, url, channelType)
        }
        this.pinnedMessageIds = pinnedMessageIds

        return true
    }

    /**
     * The base class returns NONE, and subclasses may override this.
     */
    open fun getMyRole(): OpenChannelRole {
        return OpenChannelRole.NONE
    }

    fun getMetaData(): Map<String, String> {
        ensureNotFeed()
        return cachedMetaData.map
    }

    /**
     * An empty map skips the cache call entirely, and the same holds for an empty key list in
     * deleteMetaData.
     */
    fun putMetaData(metaDataMap: Map<String, String>, sendTime: Long) {
        if (metaDataMap.isNotEmpty()) {
            cachedMetaData.putAll(metaDataMap, sendTime)
        }
    }

    fun deleteMetaData(keys: List<String>, sendTime: Long) {
        if (keys.isNotEmpty()) {
            cachedMetaData.removeAll(keys, sendTime)
        }
    }

    /**
     * Blocks the calling thread on future.get() until the mute-info request finishes, and a
     * failure response is rethrown as its error. For a group channel with a current user, the
     * user's mute state is applied to the membership and the channel is upserted into the channel
     * manager. Other channels only get the result back.
     */
    @Throws(SendbirdException::class, InterruptedException::class, ExecutionException::class)
    fun refreshFromServer(): RefreshResult {
        val request = GetMuteInfoRequest(isOpenChannel(), url, context.currentUser)
        val future = context.requestQueue.send(request)
        val response = future.get()
        return when (response) {
            is Response.Success -> {
                val result =
                    RefreshResult(response.value)

                if (this is GroupChannel) {
                    context.currentUser?.let { me ->
                        updateMemberMuted(me, result.isMuted)
                        channelManager.upsertChannel(this)
                    }
                }
                result
            }
            is Response.Failure -> throw response.error
        }
    }

    /**
     * A cached channel that was last filled from a partial (dirty) payload must be fetched again
     * before it is handed out.
     */
    fun isExpired(): Boolean = isDirty

    /**
     * The JVM name avoids a clash with the setFrozen signature the compiler already generates for
     * the isFrozen property; Java callers see updateFrozen.
     */
    @JvmName("updateFrozen")
    fun setFrozen(frozen: Boolean) {
        isFrozen = frozen
    }

    /**
     * Delegates to describe, so subclasses that override describe change the log output as well.
     */
    fun toLogString(): String = describe()

    /**
     * Runs block on the group channel of a group or feed channel (null for open channels); block
     * gets the group channel both as receiver and as its one parameter.
     */
    internal inline fun <T> withChannelType(block: GroupChannel.(GroupChannel) -> T): T? = when (channelType) {
        ChannelType.GROUP -> (this as GroupChannel).let { it.block(it) }
        ChannelType.FEED -> (this as FeedChannel).groupChannel.let { it.block(it) }
        ChannelType.OPEN -> null
    }

    fun isFeedChannel(): Boolean = this is FeedChannel

    fun isGroupChannel(): Boolean = this is GroupChannel

    fun isGroupOrFeed(): Boolean = isGroupChannel() || isFeedChannel()

    fun isOpenChannel(): Boolean = this is OpenChannel

    /**
     * Feed channels always need sync, group channels only when not ephemeral, and open channels
     * never. The check on isFeedChannel comes first, so isEphemeral, which throws on a feed, is
     * never read for one.
     */
    internal fun isSyncRequired(): Boolean {
        return isGroupOrFeed() && (isFeedChannel() || !isEphemeral)
    }

    // Blocks until the message manager reports the outcome for the given message.
    @Throws(InterruptedException::class)
    fun sendMessageBlocking(message: BaseMessage): Pair<BaseMessage?, SendbirdException?> {
        // Written by whichever callback fires; the latch makes the waiting thread see the value
        // once countDown is called.
        var result: Pair<BaseMessage?, SendbirdException?>? = null
        val latch = CountDownLatch(1)
        when (message) {
            is UserMessage -> {
                messageManager.autoResendUserMessage(this, message) { msg, exception ->
                    result = msg to exception
                    latch.countDown()
                }
            }
            is SingleFileMessage -> {
                messageManager.autoResendFileMessage(this, message) { msg, exception ->
                    result = msg to exception
                    latch.countDown()
                }
            }
            is MultipleFilesMessage -> {
                // Multiple-files messages are resent only in a group channel; any other channel
                // gets an immediate error without calling the manager.
                val group = this as? GroupChannel
                if (group != null) {
                    messageManager.resendMultipleFilesMessage(group, message) { msg, exception ->
                        result = msg to exception
                        latch.countDown()
                    }
                } else {
                    result = null to SendbirdException("MultipleFilesMessage can only be sent in GroupChannel", 800111)
                    latch.countDown()
                }
            }
        }
        // Waits with no timeout, so the thread stays blocked until a callback counts the latch
        // down.
        latch.await()
        // Each of the three branches assigns result before counting down, so result is set once
        // await returns.
        return result!!
    }

    override fun equals(other: Any?): Boolean {
        return if (other != null && other is BaseChannel) {
            url == other.url
        } else {
            false
        }
    }

    /**
     * Hashes only url, which keeps it consistent with equals.
     */
    override fun hashCode() = HashCodes.hashAll(url)

    /**
     * Turns the channel into JSON through toJson, and the companion serializer turns that into
     * bytes.
     */
    fun serialize(): ByteArray {
        return serializer.toBytes(this)
    }

    /**
     * The feed branch leaves out coverUrl, data, isFrozen and isEphemeral, because those getters
     * throw on a feed channel.
     */
    open fun describe(): String {
        return when (isFeedChannel()) {
            true -> {
                "BaseChannel{" +
                    "createdAt=$createdAt" +
                    ", type=${channelType}" +
                    ", url='$url'" +
                    ", name='$name'" +
                    ", isDirty=$isDirty" +
                    ", _cachedMetaData=$cachedMetaData" +
                    ", messageCollectionLastAccessedAt=$messageCollectionLastAccessedAt" +
                    "}"
            }
            else -> {
                "BaseChannel{" +
                    "createdAt=$createdAt" +
                    ", type=${channelType}" +
                    ", url='$url'" +
                    ", name='$name'" +
                    ", coverUrl='$coverUrl'" +
                    ", data='$data'" +
                    ", isFrozen=$isFrozen" +
                    ", isEphemeral=$isEphemeral" +
                    ", isDirty=$isDirty" +
                    ", _cachedMetaData=$cachedMetaData" +
                    ", messageCollectionLastAccessedAt=$messageCollectionLastAccessedAt" +
                    "}"
            }
        }
    }

    @Throws(OperationNotSupportedException::class)
    fun ensureNotFeed() {
        checkNotFeed(channelType)
    }

    @Throws(OperationNotSupportedException::class)
    fun internalSendUserMessage(message: UserMessage, handler: UserMessageCallback?): UserMessage {
        ensureNotFeed()
        return messageManager.resendUserMessage(this, message) { msg, ex ->
            runOnCallbackThread(handler) { it.onResult(msg, ex) }
        }
    }

    /**
     * Performs the feed check, then delegates to internalSendUserMessage, which performs it again.
     */
    fun internalUpdateUserMessage(message: UserMessage, handler: UserMessageCallback?) {
        ensureNotFeed()
        internalSendUserMessage(message, handler)
    }

    fun internalSendFileMessage(message: SingleFileMessage, handler: SingleMessageCallback?): SingleFileMessage {
        ensureNotFeed()
        // A null source is passed, so the message is resent without a new file.
        return internalUpdateFileMessage(message, null, handler)
    }

    /**
     * There is no feed check here, unlike most callers. The wrapper depends on the handler's type,
     * and the order of the when decides it: a handler that is both a FileProgressCallback and a
     * FileUploadCallback gets wrapCallback.
     */
    fun internalUpdateFileMessage(message: SingleFileMessage, source: File?, handler: SingleMessageCallback?): SingleFileMessage {
        return run outputSendMessage@{
            val outputHandler = when (handler) {
                null -> null
                is FileProgressCallback -> handler.wrapCallback()
                is FileUploadCallback -> handler.wrapListener()
                else -> handler.wrapInterceptor()
            }
            messageManager.resendFileMessage(this, message, source, outputHandler)
        }
    }

    fun internalSendFileWithFileMessageParams(params: FileMessageCreateParams, handler: SingleMessageCallback?): SingleFileMessage {
        ensureNotFeed()
        // The send works on the value params.copy() returns, not on the caller's instance.
        return params.copy().run outputSendMessage@{
            internalCreateFileMessageUsingParams(this, handler)
        }
    }

    fun internalSendUserMessage(params: UserMessageCreateParams, handler: UserMessageCallback?): UserMessage {
        ensureNotFeed()
        return params.copy().run outputSendMessage@{
            // Inside run, this is the params copy, so this@BaseChannel is needed to pass the
            // channel.
            messageManager.sendUserMessage(this@BaseChannel, this) { msg, ex ->
                runOnCallbackThread(handler) { it.onResult(msg, ex) }
            }
        }
    }

    /**
     * Chooses the handler wrapper the same way internalUpdateFileMessage does, and likewise
     * performs no feed check.
     */
    fun internalCreateFileMessageUsingParams(params: FileMessageCreateParams, handler: SingleMessageCallback?): SingleFileMessage {
        val outputHandler = when (handler) {
            null -> null
            is FileProgressCallback -> handler.wrapCallback()
            is FileUploadCallback -> handler.wrapListener()
            else -> handler.wrapInterceptor()
        }
        return messageManager.sendFileMessage(this, params, outputHandler)
    }

    fun copyFileMessage(targetChannel: BaseChannel, fileMessage: SingleFileMessage, handler: SingleMessageCallback?): SingleFileMessage {
        ensureNotFeed()
        // This channel is the source of the copy and targetChannel is where the copy goes.
        return messageManager.copyFileMessage(this, targetChannel, fileMessage) { msg, ex ->
            runOnCallbackThread(handler) { it.onResult(msg, ex) }
        }
    }

    fun copyUserMessage(targetChannel: BaseChannel, userMessage: UserMessage, handler: UserMessageCallback?): UserMessage {
        ensureNotFeed()
        return messageManager.copyUserMessage(this, targetChannel, userMessage) { msg, ex ->
            runOnCallbackThread(handler) { it.onResult(msg, ex) }
        }
    }

    fun internalAddMetaArrays(message: BaseMessage, metaArrays: List<MessageMetaArray>, handler: MessageResultCallback?) {
        ensureNotFeed()
        messageManager.addMetaArrays(this, message, metaArrays) { msg, ex ->
            runOnCallbackThread(handler) { it.onResult(msg, ex) }
        }
    }

    fun internalRemoveMetaArrays(message: BaseMessage, keys: List<String>, handler: MessageResultCallback?) {
        ensureNotFeed()
        messageManager.removeMetaArrays(this, message, keys) { msg, ex ->
            runOnCallbackThread(handler) { it.onResult(msg, ex) }
        }
    }

    /**
     * Single-key changes report through a ReactionEventCallback with an event, while the
     * list-based meta-array methods report the updated message.
     */
    fun internalAddMetaArray(message: BaseMessage, key: String, handler: ReactionEventCallback?) {
        ensureNotFeed()
        messageManager.addMetaArray(this, message, key) { event, ex ->
            runOnCallbackThread(handler) { it.onResult(event, ex) }
        }
    }

    fun internalRemoveMetaArray(message: BaseMessage, key: String, handler: ReactionEventCallback?) {
        ensureNotFeed()
        messageManager.removeMetaArray(this, message, key) { event, ex ->
            runOnCallbackThread(handler) { it.onResult(event, ex) }
        }
    }

    fun internalTranslateUserMessage(message: UserMessage, targetLangs: List<String>, handler: UserMessageCallback?) {
        ensureNotFeed()
        messageManager.translateUserMessage(this, message, targetLangs) { msg, ex ->
            runOnCallbackThread(handler) { it.onResult(msg, ex) }
        }
    }

    /**
     * Unlike describe this includes operatorsUpdatedAt but not the type. The feed branch skips the
     * getters that would throw.
     */
    override fun toString(): String {
        if (!isFeedChannel()) {
            return "BaseChannel{" +
                "createdAt=$createdAt" +
                ", url='$url'" +
                ", name='$name'" +
                ", coverUrl='$coverUrl'" +
                ", data='$data'" +
                ", isFrozen=$isFrozen" +
                ", isEphemeral=$isEphemeral" +
                ", isDirty=$isDirty" +
                ", _cachedMetaData=$cachedMetaData" +
                ", operatorsUpdatedAt='$operatorsUpdatedAt'" +
                ", messageCollectionLastAccessedAt='$messageCollectionLastAccessedAt'" +
                "}"
        } else {
            return "BaseChannel{" +
                "createdAt=$createdAt" +
                ", url='$url'" +
                ", name='$name'" +
                ", isDirty=$isDirty" +
                ", _cachedMetaData=$cachedMetaData" +
                ", messageCollectionLastAccessedAt='$messageCollectionLastAccessedAt'" +
                "}"
        }
    }

    /**
     * Serialization helper
     */
    open fun toJson(obj: JsonObject = JsonObject()): JsonObject {
        obj.addProperty("channel_url", url)
        obj.addProperty("name", name)
        // Integer division drops sub-second milliseconds: 5999 ms is written as 5.
        obj.addProperty("created_at", createdAt / 1000L)
        // metadata and ts are written only when the map is not empty, which matches applyJson
        // needing both keys before it replaces the cache.
        cachedMetaData.map.also { metaDataMap ->
            if (metaDataMap.isNotEmpty()) {
                obj.add("metadata", metaDataMap.toJsonObject())
                obj.addProperty("ts", cachedMetaData.timestamp)
            }
        }
        obj.putIf("message_collection_last_accessed_at", messageCollectionLastAccessedAt) {
            messageCollectionLastAccessedAt > 0
        }

        // These keys are skipped for a feed channel, whose getters for them throw.
        if (!isFeedChannel()) {
            obj.addProperty("cover_url", coverUrl)
            obj.addProperty("data", data)
            obj.addProperty("freeze", isFrozen)
            obj.addProperty("is_ephemeral", isEphemeral)
            latestPinnedMessage.also { message ->
                obj.putValue("latest_pinned_message", message?.toJson())
            }
            obj.putCollectionIfNotEmpty("pinned_message_ids", pinnedMessageIds)
        }

        return obj
    }

    /**
     * Bridges the generic Serializer and the channel's JSON form; turning bytes into JSON and back
     * is left to the base class.
     */
    class ChannelSerializer: Serializer<BaseChannel>() {
        override fun toJson(instance: BaseChannel): JsonObject {
            return instance.toJson()
        }

        override fun fromJson(jsonObject: JsonObject): BaseChannel? {
            // Returns null when channel_type is missing or valueOfInternal yields null.
            val channelType = jsonObject.getStringOrNull("channel_type")
                ?.let { ChannelType.valueOfInternal(it) }
                ?: return null

            return ChatClient.getChatMainBlocking(false)
                .channelManager
                .createMemoryChannel(channelType, jsonObject)
        }
    }

    companion object {
        internal val serializer = ChannelSerializer()

        /**
         * Returns null when the bytes give no JSON or the JSON has no channel_type. Otherwise the
         * channel manager's createChannel builds the channel, where fromJson calls
         * createMemoryChannel instead.
         */
        fun deserialize(bs: ByteArray): BaseChannel? {
            return serializer.fromBytes(bs)?.let { obj ->
                val stringChannelType = obj.getStringOrNull("channel_type") ?: return null
                val channelType = ChannelType.valueOfInternal(stringChannelType)
                ChatClient.getChatMainBlocking(false).channelManager.createChannel(channelType, obj)
            }
        }

        @Throws(OperationNotSupportedException::class)
        fun checkNotFeed(channelType: ChannelType) {
            if (channelType == ChannelType.FEED) {
                throw OperationNotSupportedException("The Feed Channel doesn't support this.")
            }
        }
    }
}
