/*
 * Represents a user message whose translations, plugins, poll, create params and review info are
 * parsed from a JSON object, built locally from create params, or copied from another UserMessage
 * into a target channel. Both local constructors give the message a fresh request id, the current
 * time, a generated message id and PENDING state. Translation data is resolved in a fixed order:
 * local create params, then scheduled params, then the parsed translations. toJson writes under
 * the keys the JSON constructor reads. Polls are replaced only through updatePoll.
 */
package app.message

import app.broadcast.ChannelManager
import app.concurrency.IdGenerator
import app.concurrency.getArrayOrNull
import app.concurrency.getObjectOrNull
import app.concurrency.getStringListOrNull
import app.concurrency.getStringMap
import app.concurrency.putValue
import app.concurrency.toJsonObject
import app.groupchannel.BaseChannel
import app.groupchannel.MessageType
import app.identity.MessageIdGenerator
import app.log.Logger
import app.poll.Poll
import app.sdk.AppContext
import app.state.JsonConverter
import com.google.gson.JsonObject
import app.config.ScheduledUserMessageCreateParams
import app.config.UserMessageCreateParams

class UserMessage : BaseMessage {
    @get:JvmName("translationMap") val translations: Map<String, String>
    val targetLanguages: List<String>
    val plugins: List<MessagePlugin>?

    override var poll: Poll? = null
        private set

    // Replaces the poll only if it belongs to this message and is not older than the current one.
    fun updatePoll(poll: Poll): Boolean {
        if (messageId != poll.messageId) {
            Logger.wf("Poll is not changed because the messageId doesn't match. Poll.messageId: ${poll.messageId}, messageId: $messageId")
            return false
        }

        // With no current poll the baseline is -1, so any poll is accepted; an equal updatedAt
        // also replaces the current poll.
        val prevUpdatedAt = this.poll?.updatedAt ?: -1L
        if (poll.updatedAt < prevUpdatedAt) {
            Logger.wf("Poll is not changed because the poll is outdated. $poll")
            return false
        }
        this.poll = poll
        return true
    }

    /**
     * When source.isFromServer is true this returns null, even if params were parsed from JSON.
     */
    override fun getParams(): UserMessageCreateParams? {
        return if (source.isFromServer) null else _params
    }

    /**
     * Null when there is no scheduled info or its params are not user-message params.
     */
    val scheduledParams: ScheduledUserMessageCreateParams?
        get() = scheduledInfo?.scheduledMessageParams as? ScheduledUserMessageCreateParams

    private var _params: UserMessageCreateParams? = null
    var reviewHistory: MessageReviewInfo? = null
        internal set

    override fun getText(): String = message

    /**
     * Prefers languages in local params, then scheduled params, then those captured at
     * construction; e.g. params with ["ko"] return ["ko"] whatever targetLanguages holds.
     */
    fun getTranslationTargetLanguages(): List<String> {
        return _params?.translationTargetLanguages
            ?: scheduledParams?.translationTargetLanguages
            ?: targetLanguages
    }

    /**
     * Uses the same precedence, turning requested languages into keys with empty text; e.g. params
     * requesting ["ko"] yield {"ko": ""} and hide any parsed translations.
     */
    fun getTranslations(): Map<String, String> {
        return _params?.translationTargetLanguages?.associateWith { "" }
            ?: scheduledParams?.translationTargetLanguages?.associateWith { "" }
            ?: translations
    }

    override fun toJson(): JsonObject {
        return super.toJson().apply {
            addProperty("type", MessageType.USER.value)
            add("translations", getTranslations().toJsonObject())
            putValue("plugins", plugins?.map { it.toJson() })
            putValue("poll", poll?.toJson())
            putValue("params", _params?.let { JsonConverter.gson.toJson(it) })
            putValue("review_info", reviewHistory?.toJson())
        }
    }

    override fun toString(): String {
        return "UserMessage(" +
            "translations=${getTranslations()}, " +
            "translationTargetLanguages=${getTranslationTargetLanguages()}, " +
            "plugins=$plugins, " +
            "poll=$poll, " +
            "userMessageCreateParams=$_params), " +
            "messageReviewHistory=$reviewHistory, " +
            "super:${super.toString()}"
    }

    internal constructor(
        context: AppContext,
        channelManager: ChannelManager,
        obj: JsonObject
    ) : super(context, channelManager, obj) {
        // Falls back from the translations object, with null values made empty, to the
        // target_langs list mapped to empty texts in insertion order, then to an empty map.
        translations = obj.getObjectOrNull("translations")?.getStringMap()?.mapValues { it.value.orEmpty() }
            ?: obj.getStringListOrNull("target_langs")?.associateWithTo(linkedMapOf()) { "" }
            ?: emptyMap()

        // _params is not yet set here, so the keys come from scheduled params if present,
        // otherwise from the translations parsed above.
        targetLanguages = getTranslations().map { (key, _) -> key }
        plugins = obj.getArrayOrNull("plugins")?.map { MessagePlugin.fromJson(it) }
        // Poll parsing needs the channel manager's notificationManager.
        poll = obj.getObjectOrNull("poll")?.let {
            Poll.fromJson(context, channelManager.notificationManager, it)
        }
        _params = obj.getObjectOrNull("params")?.let {
            JsonConverter.gson.fromJson(it, UserMessageCreateParams::class.java)
        }
        reviewHistory = obj.getObjectOrNull("review_info")?.let {
            MessageReviewInfo(it)
        }
    }

    /**
     * Creates a local pending message from params; translation and plugin fields start empty, and
     * applyParams is run after _params is stored.
     */
    internal constructor(
        context: AppContext,
        channelManager: ChannelManager,
        channel: BaseChannel,
        params: UserMessageCreateParams
    ) : super(
        context = context,
        channelManager = channelManager,
        channel = channel,
        requestId = IdGenerator.generate(),
        createdAt = System.currentTimeMillis(),
        messageId = MessageIdGenerator.generate(context.appId, channel.getMyRole()),
        messageState = SendingStatus.PENDING,
    ) {
        translations = emptyMap()
        targetLanguages = emptyList()
        plugins = null
        poll = null
        _params = params
        applyParams(params)
    }

    /**
     * Copies a message into targetChannel as a new pending message with its own ids and timestamp,
     * passing the original as fromMessage.
     */
    internal constructor(
        context: AppContext,
        channelManager: ChannelManager,
        targetChannel: BaseChannel,
        originalMessage: UserMessage
    ) : super(
        context = context,
        channelManager = channelManager,
        channel = targetChannel,
        requestId = IdGenerator.generate(),
        createdAt = System.currentTimeMillis(),
        messageId = MessageIdGenerator.generate(context.appId, targetChannel.getMyRole()),
        messageState = SendingStatus.PENDING,
        fromMessage = originalMessage,
    ) {
        // toMap and toList snapshot the original's resolved values, so the copy does not share its
        // collections.
        translations = originalMessage.getTranslations().toMap()
        targetLanguages = originalMessage.getTranslationTargetLanguages().toList()
        plugins = originalMessage.plugins?.toList()
        // Rebuilds create params from the original, so getParams and translation lookups on the
        // copy read from them.
        _params = UserMessageCreateParams(originalMessage)
    }
}
