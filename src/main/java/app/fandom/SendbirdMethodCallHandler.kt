/*
 * Bridges Flutter method-channel calls to the chat client. handleMethodCall switches on the method
 * name, reads arguments with fallback defaults, finds channels and messages held by the
 * ChannelManager, and calls ChatClient or channel APIs. Most asynchronous results go to named
 * callbacks in the companion object, which answer the MethodChannel.Result with a value or with an
 * error carrying the exception's code and message. After an artist sends or resends, a chain runs:
 * it deletes meta-array keys, forwards the message to each sub-channel, and stores the forwarded
 * id and URL as JSON on the original message. Channel handlers registered under fixed keys send
 * events to Dart through the manager's methodChannel, and the matching close calls remove them.
 */
package app.fandom

import android.content.Context
import app.callbacks.GroupChannelHandler
import app.config.ThreadMessageListParams
import app.config.UserUpdateParams
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel
import mapper.ChatMapper
import mapper.toMap
import app.message.BaseMessage
import app.message.FileMessage
import app.message.ReactionEvent
import app.message.PushNotificationDeliveryOption
import app.message.UserMessage
import app.push.PushToken
import app.user.CurrentUser
import app.config.FileMessageCreateParams
import app.config.UserMessageCreateParams
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import message.filter.MessagePayloadFilter
import org.json.JSONObject
import app.chat.ChatClient

/**
 * Holds no state of its own. The channels, collections and thread list it works on all belong to
 * the ChannelManager passed with each call.
 */
class SendbirdMethodCallHandler {
    /**
     * applicationContext is accepted but not used here. Every incoming call goes to the companion
     * dispatcher with the same delegate, so the MethodChannel and the ChannelManager stay paired
     * for the handler's lifetime.
     */
    fun registerCallHandler(channel: MethodChannel, sendbirdDelegate: ChannelManager, applicationContext: Context) {
        channel.setMethodCallHandler { call, result ->
            handleMethodCall(sendbirdDelegate, call, result)
        }
    }
    companion object {
        /**
         * Branches answer result either right away or later from a chat SDK callback. A method
         * name not listed below answers notImplemented. String arguments that are missing become
         * empty strings, and most Booleans fall back to a fixed default.
         */
        fun handleMethodCall(sendbirdDelegate: ChannelManager, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "updatePushPreference" -> {
                    // A missing isOn counts as true, so push is switched to ALL unless Dart sends
                    // false explicitly.
                    val isOn = call.argument<Boolean>("isOn") ?: true

                    // The callback does more than reply. On success onUpdatePushPreferenceResult
                    // also adds or removes the "groupChannelHandler" in-app push handler to match
                    // the new setting.
                    ChatClient.setPushTriggerOption(
                        if (isOn) ChatClient.PushTriggerOption.ALL else ChatClient.PushTriggerOption.OFF
                    ) { exception ->

                        onUpdatePushPreferenceResult(result, isOn, sendbirdDelegate, exception)
                    }
                }
                "closeMessageCollection" -> {
                    // markAsRead defaults to false, so closing a collection leaves the read state
                    // alone unless Dart asks for it.
                    val markAsRead = call.argument<Boolean>("markAsRead") ?: false
                    val channelUrl = call.argument<String>("channelUrl") ?: ""
                    if (markAsRead == true) {
                        // firstOrNull is used here, so an unknown URL or an unloaded channel
                        // collection simply skips marking read. On success onMarkAsReadResult
                        // tells Dart through "markAsReadChannel".
                        val channel = sendbirdDelegate.channelCollection?.sortedChannels?.firstOrNull { channel -> channel.url == channelUrl }
                        channel?.markAsReadWithoutBroadcast {
                            onMarkAsReadResult(sendbirdDelegate, channelUrl, it)
                        }
                    }
                    // This key must match the one registered in createMessageCollection. Once it
                    // is removed, reaction updates stop reaching Dart as "messageReactionUpdated".
                    ChatClient.removeChannelHandler("messageCollectionHandler")
                    // The collection is disposed and its handler cleared, but the reference stays
                    // on the delegate. Lookups that read messageCollection later may still find
                    // this disposed object.
                    sendbirdDelegate.messageCollection?.dispose()

                    sendbirdDelegate.messageCollection?.setMessageCollectionHandler(null)

                    // The reply is sent at once and does not wait for the asynchronous
                    // mark-as-read started above.
                    result.success(true)
                }
                "createMessageCollection" -> {
                    // Registered under the key that closeMessageCollection removes. It is added
                    // before startMessageCollection runs, and it stays registered even when
                    // creation fails below.
                    ChatClient.addChannelHandler("messageCollectionHandler", object : GroupChannelHandler() {
                        override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {
                            System.out.print(message);
                        }
                        override fun onReactionUpdated(channel: BaseChannel, reactionEvent: ReactionEvent) {
                            // The handler compares each event with the channel of the currently
                            // open message collection. If no collection exists, currentChannelUrl
                            // is null and no event is forwarded.
                            val currentChannelUrl = sendbirdDelegate.messageCollection?.channel?.url
                            if (currentChannelUrl == channel.url) {
                                // The map is built from the event's own channel URL, which equals
                                // the open collection's URL at this point.
                                val map = ChatMapper.toReactionMap(channel.url, reactionEvent)
                                sendbirdDelegate.methodChannel.invokeMethod("messageReactionUpdated", map)
                            }
                        }
                    })

                    val channelUrl = call.argument<String>("channelUrl") ?: ""
                    val isArtist = call.argument<Boolean>("isArtist") ?: false

                    // startMessageCollection reports success as a Boolean. false becomes a generic
                    // SENDBIRD_ERROR, because no exception is available here.
                    val created = sendbirdDelegate.startMessageCollection(channelUrl, isArtist)
                    if (created) {
                        result.success(true)
                    } else {
                        result.error("SENDBIRD_ERROR", "Sendbird message collection creation error", null)
                    }
                }
                "createChannelCollection" -> {
                    // pushAgree defaults to true. Only an explicit false skips installing the
                    // in-app push handler.
                    val pushAgree = call.argument<Boolean>("pushAgree") ?: true
                    if (pushAgree == true) {
                        // This key is shared with updatePushPreference and
                        // closeGroupChannelCollection, so each of them can replace or remove the
                        // handler installed here.
                        ChatClient.addChannelHandler("groupChannelHandler", object : GroupChannelHandler() {
                            override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {
                                // Only messages flagged isPushEnabled in group channels are
                                // forwarded. Messages in other channel types are ignored.
                                if (message.isPushEnabled && channel is GroupChannel) {

                                    // A null customType is sent as an empty string, so Dart always
                                    // receives a String for it.
                                    val channelMap = hashMapOf(
                                        "channelUrl" to channel.url,
                                        "name" to channel.name,
                                        "customType" to (channel.customType ?: ""),
                                    )

                                    // A message without a sender yields null for both name and
                                    // profileUrl instead of omitting the keys.
                                    val senderMap = hashMapOf(
                                        "name" to message.sender?.nickname,
                                        "profileUrl" to message.sender?.profileImageUrl
                                    )

                                    // The payload is nested as
                                    // {channel:{channelUrl,name,customType},
                                    // sender:{name,profileUrl}, message:<mapped message>}. The
                                    // handler installed by onUpdatePushPreferenceResult sends only
                                    // a channel map under the same event name, so Dart receives
                                    // either shape.
                                    val msgMap = hashMapOf(
                                        "channel" to channelMap,
                                        "sender" to senderMap,
                                        "message" to message.toMap(),
                                    )

                                    sendbirdDelegate.methodChannel.invokeMethod("inAppMessagePush", msgMap)
                                }
                            }
                        })
                    }
                    // The handler above is registered before this call and stays in place whether
                    // or not the channel collection starts.
                    val created = sendbirdDelegate.startChannelListListener()
                    if (created) {
                        result.success(true)
                    } else {
                        result.error("SENDBIRD_ERROR", "Sendbird group channel collection creation error", null)
                    }
                }
                "sendMessage" -> {
                    // text and url decide which kind of message is sent. parentMessageId,
                    // subChannelUrls and fileId stay null when absent, and each later step checks
                    // for that.
                    val text = call.argument<String>("text") ?: ""
                    val channelUrl = call.argument<String>("channelUrl") ?: ""
                    val isArtist = call.argument<Boolean>("isArtist") ?: false
                    val url = call.argument<String>("url") ?: ""
                    val parentMessageId = call.argument<Long>("parentMessageId")
                    val subChannelUrls = call.argument<List<String>>("subChannelUrls")
                    val fileId = call.argument<String>("fileId")
                    // first throws NoSuchElementException when the collection is loaded but has no
                    // channel with this URL. groupChannel is null only when there is no channel
                    // collection or no sorted list.
                    val groupChannel = sendbirdDelegate.channelCollection?.sortedChannels?.first { channel -> channel.url == channelUrl }

                    // Text alone sends a user message and url alone sends a file message. Both
                    // set, or both empty, sends nothing and answers an error.
                    if (text.isNotEmpty() && url.isEmpty()) {
                        val params = UserMessageCreateParams(text)
                            .apply {
                                // Artist messages use default push delivery. Fan messages suppress
                                // push notifications.
                                pushNotificationDeliveryOption = if (isArtist) PushNotificationDeliveryOption.DEFAULT else PushNotificationDeliveryOption.SUPPRESS
                                // customType marks each message as "artist" or "fan" for readers
                                // of the channel.
                                customType = if (isArtist) "artist" else "fan"

                                // Only fan messages become thread replies. An artist's
                                // parentMessageId is ignored.
                                if (!isArtist && parentMessageId != null) {
                                    this.setParentMessageId(parentMessageId)
                                    // User-message replies are also shown in the channel. The file
                                    // branch sets only the parent id and leaves isReplyToChannel
                                    // unset.
                                    this.isReplyToChannel = true;
                                }

                            }

                        // The send runs only when the channel was found. onUserMessageSent then
                        // replies and starts any meta-array follow-up.
                        if (groupChannel != null) {
                            groupChannel.sendUserMessage(params) { message, exception ->
                                onUserMessageSent(result, isArtist, groupChannel, subChannelUrls, sendbirdDelegate, channelUrl, message, exception)
                            }
                        }
                    }
                    else if (text.isEmpty() && url.isNotEmpty()) {
                        // The url argument becomes the file source of the message. The push and
                        // customType rules match the text branch.
                        val params = FileMessageCreateParams(url).apply {
                            pushNotificationDeliveryOption = if (isArtist) PushNotificationDeliveryOption.DEFAULT else PushNotificationDeliveryOption.SUPPRESS
                            customType = if (isArtist) "artist" else "fan"

                            if (!isArtist && parentMessageId != null) {
                                this.setParentMessageId(parentMessageId)
                            }

                        }
                        if (groupChannel != null) {
                            groupChannel.sendFileMessage(params) { message, exception ->
                                onFileMessageSent(result, isArtist, groupChannel, subChannelUrls, sendbirdDelegate, channelUrl, fileId, message, exception)
                            }
                        }
                    } else {
                        result.error("SENDBIRD_ERROR", "Either text or url must be given", null)
                    }
                }
                "resendMessage" -> {
                    // Resends are matched by requestId, the local id a message carries before or
                    // after a failed send, not by server messageId.
                    val requestId = call.argument<String>("requestId") ?: ""
                    val channelUrl = call.argument<String>("channelUrl") ?: ""
                    val isArtist = call.argument<Boolean>("isArtist") ?: false
                    val subChannelUrls = call.argument<List<String>>("subChannelUrls")
                    val fileId = call.argument<String>("fileId")

                    // first throws when the loaded channel list has no entry with this URL.
                    val groupChannel = sendbirdDelegate.channelCollection?.sortedChannels?.first { channel -> channel.url == channelUrl }
                    // The failed message must be among the collection's filtered messages. first
                    // throws if none has this requestId, and message is null only when no
                    // collection exists.
                    val message = sendbirdDelegate.messageCollection?.messagesFiltered?.first { message -> message.requestId == requestId }
                    if (message != null) {
                        if (message is UserMessage) {
                            if (groupChannel != null) {
                                // The callback's message parameter shadows the outer one and holds
                                // the resent copy, which is what gets mapped and given meta
                                // arrays.
                                groupChannel.resendUserMessage(message) { message, exception ->
                                    onResendUserMessage(result, isArtist, groupChannel, subChannelUrls, sendbirdDelegate, channelUrl, message, exception)
                                }
                            }
                        }
                        else if (message is FileMessage) {
                            if (groupChannel != null) {
                                // File resends follow the same path as user resends and also pass
                                // fileId for the sub-channel meta chain.
                                groupChannel.resendFileMessage(message) { message, exception ->
                                    onResendFileMessage(result, isArtist, groupChannel, subChannelUrls, sendbirdDelegate, channelUrl, fileId, message, exception)
                                }
                            }
                        }
                    }
                }
                "loadPreviousMessage" -> {
                    // Loads an older page through the delegate. The callback receives the
                    // messages, an exception and a hasNext flag.
                    sendbirdDelegate.loadMessages { messages, exception, hasNext ->
                        if (exception != null) {
                            result.error(exception.code.toString(), exception.message, null)
                            return@loadMessages
                        }
                        var mapList: List<HashMap<String, Any?>> = ArrayList()
                        // Messages are mapped only when hasNext is true and the list is non-null.
                        // In any other case Dart receives an empty list.
                        if (hasNext == true && messages != null) {
                            mapList = ChatMapper.toMapList(messages)
                        }
                        result.success(mapList)
                    }
                }
                "loadMoreChannel" -> {
                    // Loads the next page of channels through the delegate and maps each one with
                    // ChatMapper.toChannelMap.
                    sendbirdDelegate.loadChannels { channels, exception ->
                        if (exception != null) {
                            result.error(exception.code.toString(), exception.message, null)
                            return@loadChannels
                        }
                        // A null channel list becomes an empty list, so a successful reply always
                        // carries a list.
                        val mapList = if (channels != null) {
                            channels.map { channel ->
                                ChatMapper.toChannelMap(channel)
                            }
                        }
                        else {
                            emptyList()
                        }
                        result.success(mapList)
                    }
                }
                "addReaction" -> {
                    val messageId = call.argument<Long>("messageId")
                    val emojiKey = call.argument<String>("emojiKey") ?: ""
                    val channelUrl = call.argument<String>("channelUrl") ?: ""
                    val isDetail = call.argument<Boolean>("isDetail") ?: false
                    // messageId plus non-empty emojiKey and channelUrl are all required. If any is
                    // missing, no lookup or SDK call is made.
                    if (messageId != null && emojiKey.isNotEmpty() && channelUrl.isNotEmpty()) {
                        val groupChannel = sendbirdDelegate.channelCollection?.sortedChannels?.first { channel -> channel.url == channelUrl }
                        // isDetail picks the thread list in sendbirdDelegate.messages, which
                        // onLoadPreviousMessages fills and clearMessageDetailList empties, instead
                        // of the open collection's cached messages. Thread ids are compared after
                        // toLong().
                        val message = if (isDetail) sendbirdDelegate.messages.first { it.messageId.toLong() == messageId } else sendbirdDelegate.messageCollection?.cachedMessagesList?.first { it.messageId == messageId }
                        if (message != null) {
                            if (groupChannel != null) {
                                // The callback receives a ReactionEvent, which onAddReactionResult
                                // maps with the channelUrl sent from Dart.
                                groupChannel.addMetaArray(message, emojiKey) { event, exception ->
                                    onAddReactionResult(result, channelUrl, event, exception)
                                }
                            }
                        } else {
                            // In the collection case, message is null only when no message
                            // collection exists. A collection without the id makes first throw
                            // before this point.
                            result.error("SENDBIRD_ERROR", "Not found the message to add reaction", null)
                        }
                    }
                }

                "deleteReaction" -> {
                    val messageId = call.argument<Long>("messageId")
                    val emojiKey = call.argument<String>("emojiKey") ?: ""
                    val channelUrl = call.argument<String>("channelUrl") ?: ""
                    val isDetail = call.argument<Boolean>("isDetail") ?: false

                    if (messageId != null && emojiKey.isNotEmpty() && channelUrl.isNotEmpty()) {
                        // The channel and message lookup follow the same rules as addReaction,
                        // including the isDetail choice of list.
                        val groupChannel = sendbirdDelegate.channelCollection?.sortedChannels?.first { channel -> channel.url == channelUrl }
                        val message = if (isDetail) sendbirdDelegate.messages.first { it.messageId.toLong() == messageId } else sendbirdDelegate.messageCollection?.cachedMessagesList?.first { it.messageId == messageId }
                        if (message != null) {
                            if (groupChannel != null) {
                                // Removes the emoji key from the message. onDeleteReactionResult
                                // replies with the resulting ReactionEvent as a map.
                                groupChannel.removeMetaArray(message, emojiKey) { event, exception ->
                                    onDeleteReactionResult(result, channelUrl, event, exception)
                                }
                            }
                        } else {
                            result.error("SENDBIRD_ERROR", "Not found the message to delete reaction", null)
                        }
                    }
                }
                "translateMessage" -> {
                    val messageId = call.argument<Long>("messageId")
                    val targetLanguage = call.argument<String>("targetLanguage") ?: ""
                    val channelUrl = call.argument<String>("channelUrl") ?: ""
                    val isDetail = call.argument<Boolean>("isDetail") ?: false

                    if (messageId != null && targetLanguage.isNotEmpty() && channelUrl.isNotEmpty()) {
                        // The lookup follows the same rules as addReaction. A loaded collection
                        // without the message makes first throw.
                        val groupChannel = sendbirdDelegate.channelCollection?.sortedChannels?.first { channel -> channel.url == channelUrl }
                        val message = if (isDetail) sendbirdDelegate.messages.first { it.messageId.toLong() == messageId } else sendbirdDelegate.messageCollection?.cachedMessagesList?.first { it.messageId == messageId }
                        if (message != null) {
                            if (groupChannel != null) {
                                // The message must be a UserMessage, or the cast throws. Exactly
                                // one target language is requested, and onTranslateResult returns
                                // that language's text alone.
                                groupChannel.translateUserMessage(message as UserMessage, listOf(targetLanguage)) { translatedMessage, exception ->
                                    onTranslateResult(result, targetLanguage, translatedMessage, exception)
                                }
                            }
                        } else {
                            result.error("SENDBIRD_ERROR", "Not found the message to translate", null)
                        }
                    }
                }
                "deleteFailedMessage" -> {
                    val requestId = call.argument<String>("requestId") ?: ""
                    // An empty requestId skips the branch entirely.
                    if (requestId.isNotEmpty()) {
                        // first throws when no filtered message has this requestId. null means
                        // there is no message collection.
                        val message = sendbirdDelegate.messageCollection?.messagesFiltered?.first { it.requestId == requestId }
                        if (message != null) {
                            // onDeleteMessageResult replies with the requestId Dart sent, not with
                            // the list the SDK returns.
                            sendbirdDelegate.messageCollection?.removeFailedMessages(listOf(message)) { deletedRequestsIds, exception ->
                                onDeleteMessageResult(result, requestId, deletedRequestsIds, exception)
                            }
                        } else {
                            result.error("SENDBIRD_ERROR", "Not found the message to delete", null)
                        }
                    }
                }
                "clearMessageDetailList" -> {
                    // Empties the thread list that isDetail lookups and
                    // getMessagesByParentMessageId use. Pages loaded later start from an empty
                    // list.
                    sendbirdDelegate.messages.clear()
                    result.success(true)
                }
                "deleteDeviceToken" -> {
                    // With no connected user there are no tokens to remove, so the reply is
                    // success without an SDK call.
                    if (ChatClient.getCurrentUser() != null) {
                        ChatClient.unregisterAllPushTokens { exception ->
                            onDeleteDeviceTokenResult(result, exception)
                        }
                    } else {
                        result.success(true)
                    }
                }
                "updateUserInfo" -> {
                    // Missing arguments are sent as empty strings. The update overwrites nickname
                    // and image URL with "" rather than keeping the old values.
                    val nickname = call.argument<String>("nickname") ?: ""
                    val profileImageUrl = call.argument<String>("profileImageUrl") ?: ""

                    val updateParams = UserUpdateParams().apply {
                        this.nickname = nickname
                        this.profileImageUrl = profileImageUrl
                    }

                    ChatClient.updateCurrentUserInfo(
                        updateParams
                    ) { exception -> onUpdateUserInfoResult(result, exception) }

                }
                "initialMessage" -> {

                    val channelUrl = call.argument<String>("channelUrl") ?: ""

                    val map = HashMap<String, Any?>()
                    // Runs only after the cached load succeeds. It closes over result, map and
                    // channelUrl, and it sends the single success reply for this branch.
                    fun afterLoadMessage(messageList: List<HashMap<String, Any?>>) {

                        // Message Collection의 메시지 목록을 가져와서 합치기
                        val messageCollectionMessages = sendbirdDelegate.messageCollection?.messagesFiltered ?: emptyList()
                        // Cached messages come first and the collection's filtered messages
                        // follow. Lists are joined with + and nothing is de-duplicated.
                        val failedList = ChatMapper.toMapList(messageCollectionMessages)
                        val totalMessageList = messageList + failedList

                        // The channel collection must contain channelUrl. first throws on a loaded
                        // list without it, and a missing collection makes the !! below throw.
                        val groupChannel = sendbirdDelegate.channelCollection?.sortedChannels?.first { channel -> channel.url == channelUrl }
                        // Mark-as-read runs asynchronously and does not delay the reply. On
                        // success Dart receives "markAsReadChannel" with the URL.
                        groupChannel?.markAsReadWithoutBroadcast {
                            if (it == null) {
                                sendbirdDelegate.methodChannel.invokeMethod("markAsReadChannel", channelUrl)
                            }
                        }
                        map["groupChannel"] = ChatMapper.toChannelMap(groupChannel!!)
                        // The reply map has two keys: groupChannel holds the channel map, and
                        // messageList holds cached plus collection messages.
                        map["messageList"] = totalMessageList

                        result.success(map)
                    }

                    // Starts empty, so null cached messages still produce a reply with only the
                    // collection's messages.
                    var messageList: List<HashMap<String, Any?>> = ArrayList()

                    // An exception answers with an error, and afterLoadMessage is skipped.
                    sendbirdDelegate.loadCachedMessages { messages, exception ->
                        if (exception != null) {
                            result.error(exception.code.toString(), exception.message, null)
                            return@loadCachedMessages
                        }

                        if (messages != null) {
                            messageList = ChatMapper.toMapList(messages)
                        }

                        afterLoadMessage(messageList)
                    }
                }
                "getMessagesByParentMessageId" -> {
                    // Both arguments must be present, or !! throws before any lookup.
                    val parentMessageId = call.argument<Long>("parentMessageId")!!
                    val timestamp = call.argument<Long>("timestamp")!!
                    // The parent is looked up only in the collection's cached messages.
                    // firstOrNull lets a missing parent answer "Not Found Message" instead of
                    // throwing.
                    val message = sendbirdDelegate.messageCollection?.cachedMessagesList?.firstOrNull { it.messageId == parentMessageId }
                    if (message != null) {
                        // Requests up to 20 thread messages in ascending order, from timestamp as
                        // the anchor, without nested replies and with reactions included.
                        val threadMessageListParams = ThreadMessageListParams().apply {
                            reverse = false
                            limit = 20
                            includeReplies = false
                            messagePayloadFilter = MessagePayloadFilter().apply {
                                includeReactions = true
                            }
                        }

                        // onLoadPreviousMessages maps the thread messages and also appends them to
                        // the delegate's thread list for later isDetail lookups.
                        message.getThreadMessages(timestamp, threadMessageListParams) { parentMessage, threadMessages, exception ->
                            onLoadPreviousMessages(result, sendbirdDelegate, parentMessage, threadMessages, exception)
                        }
                    }
                    else {
                        result.error("SENDBIRD_ERROR", "Not Found Message", null)
                    }

                }
                "connect" -> {
                    val userId = call.argument<String>("userId") ?: ""
                    val accessToken = call.argument<String>("accessToken") ?: ""
                    val fcmToken = call.argument<String>("fcmToken") ?: ""
                    val nickname = call.argument<String>("nickname") ?: ""
                    val profileImageUrl = call.argument<String>("profileImageUrl") ?: ""
                    // onConnectResult chains an optional profile update and then push-token
                    // registration. The reply comes only at the end of that chain.
                    ChatClient.connect(
                        userId,
                        accessToken
                    ) { user: CurrentUser?, exception: SendbirdException? ->
                        onConnectResult(result, nickname, profileImageUrl, fcmToken, user, exception)
                    }
                }
                "reconnect" -> {
                    val userId = call.argument<String>("userId") ?: ""
                    val accessToken = call.argument<String>("accessToken") ?: ""
                    // Reconnect uses the same connect call but skips the profile update and
                    // push-token steps that connect performs.
                    ChatClient.connect(
                        userId,
                        accessToken
                    ) { user: CurrentUser?, exception: SendbirdException? ->
                        onReconnectResult(result, user, exception)
                    }
                }
                "setBadgeCount" -> {
                    result.success(true)
                }
                "closeGroupChannelCollection" -> {
                    // Removes whichever in-app push handler is registered under this key, whether
                    // createChannelCollection or updatePushPreference installed it, and then
                    // disposes the channel collection.
                    ChatClient.removeChannelHandler("groupChannelHandler")
                    sendbirdDelegate.channelCollection?.dispose()

                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        /**
         * Replies with the sent message before any meta-array work finishes. The artist and
         * blocked-user chains run afterwards and never change this reply.
         */
        fun onUserMessageSent(
            result: MethodChannel.Result,
            isArtist: Boolean,
            channel: GroupChannel,
            subChannelUrls: List<String>?,
            sendbirdDelegate: ChannelManager,
            channelUrl: String,
            message: UserMessage?,
            exception: SendbirdException?
        ) {
            if (exception != null) {
                result.error(exception.code.toString(), exception.message, null)
                return
            }

            // For artists, clearing the sub-channel key comes first. updateSubChannelMeta runs
            // only after the delete completes and stops if it failed.
            if (isArtist) {
                channel.deleteMetaArrays(message!!, listOf("sub_channel_message_id")) { updatedMessage, metaException ->
                    updateSubChannelMeta(
                        subChannelUrls,
                        sendbirdDelegate,
                        channel,
                        message,
                        channelUrl,
                        "sub_channel_message_id",
                        updatedMessage,
                        metaException
                    )
                }
            } else {
                // A connected user is required here, or !! throws. Fan sends only reach this point
                // after a connect.
                val currentUser: CurrentUser = ChatClient.getCurrentUser()!!
                // The flag is read from user metadata as a string. Only the exact value "true"
                // marks the message, and an absent key counts as "false".
                val isBlockedByOperator = currentUser.metaData["is_blocked_by_operator"] ?: "false"
                if (isBlockedByOperator == "true") {
                    // For a blocked user the key is cleared first. onBlockedUserMetaUpdate then
                    // appends "true" and saves it on the message.
                    channel.deleteMetaArrays(message!!, listOf("is_blocked_by_operator")) { updatedMessage, metaException ->
                        onBlockedUserMetaUpdate(
                            message,
                            "is_blocked_by_operator",
                            channel,
                            updatedMessage,
                            metaException
                        )
                    }
                }
            }

            result.success(
                if (message != null) {
                    ChatMapper.toMap(message)
                } else {
                    null
                }
            )
        }

        /**
         * The list entries are channel URLs. The sending channel is never
         * forwarded to, and URLs not in the loaded channel list are skipped silently.
         */
        fun updateSubChannelMeta(
            list: List<String>?,
            sendbirdDelegate: ChannelManager,
            channel: GroupChannel,
            message: UserMessage,
            channelUrl: String,
            subChannelMetaArrayKey: String,
            updatedMessage: BaseMessage?,
            exception: SendbirdException?
        ) {
            // A failed meta delete stops the whole chain, so nothing is forwarded to sub-channels.
            if (exception != null) return

            list?.forEach { subChannelUrl ->
                val mGroupChannel = sendbirdDelegate.channelCollection?.sortedChannels?.firstOrNull { channel -> channel.url == subChannelUrl && channel.url != channelUrl }
                if (mGroupChannel != null) {
                    // Each sub-channel gets its own forward, and each completion adds one JSON
                    // entry, so N forwards can produce up to N entries on the original message.
                    channel.forwardUserMessage(mGroupChannel, message) { forwardedMessage, forwardException ->
                        onSubChannelMetaUpdated(
                            message = message,
                            subChannelMetaArrayKey = subChannelMetaArrayKey,
                            mGroupChannel = mGroupChannel,
                            channel = channel,
                            forwardedMessage = forwardedMessage,
                            exception = forwardException
                        )
                    }
                }
            }
        }

        /**
         * Runs once per successful forward and records which message in which sub-channel copies
         * the original. A forward exception or a null forwarded message records nothing.
         */
        fun onSubChannelMetaUpdated(
            message: UserMessage,
            subChannelMetaArrayKey: String,
            mGroupChannel: GroupChannel,
            channel: GroupChannel,
            forwardedMessage: UserMessage?,
            exception: SendbirdException?
        ) {
            if (exception != null) return

            if (forwardedMessage != null) {
                // Takes the first meta array returned for the key. The JSON is appended to that
                // local copy and then saved back with addMetaArrays.
                message
                    .getMetaArrays(
                        listOf(subChannelMetaArrayKey)
                    )[0].apply {
                        // LinkedHashMap keeps insertion order, so the JSON reads like
                        // {"message_id":123,"sub_channel_url":"sub-1"} with message_id first.
                        val subChannelInfo: MutableMap<String, Any> = LinkedHashMap()
                        subChannelInfo["message_id"] = forwardedMessage.messageId
                        subChannelInfo["sub_channel_url"] = mGroupChannel.url

                        val json = JSONObject(subChannelInfo).toString()
                        addValue(json)
                    }.also { metadata ->
                        channel.addMetaArrays(message, listOf(metadata)) { savedMessage, saveException ->
                            onSubChannelMetaSaved(savedMessage, saveException)
                        }
                    }
            }
        }

        fun onSubChannelMetaSaved(message: BaseMessage?, exception: SendbirdException?) {

        }

        /**
         * The second step of the blocked-user chain. A failed delete stops here, and otherwise the
         * array found under the key gets "true" appended and saved.
         */
        fun onBlockedUserMetaUpdate(
            message: UserMessage?,
            blockUserMetaArrayKey: String,
            channel: GroupChannel,
            updatedMessage: BaseMessage?,
            exception: SendbirdException?
        ) {
            if (exception != null) return
            val metaArrays = message!!.getMetaArrays(listOf(blockUserMetaArrayKey))
            // first needs getMetaArrays to return an entry with this key, and throws if none
            // matches.
            metaArrays.first { it.key == blockUserMetaArrayKey }.apply {
                addValue("true")
            }.also { metaArray ->
                channel.addMetaArrays(message, listOf(metaArray)) { savedMessage, saveException ->
                    onBlockMetaSaved(savedMessage, saveException)
                }
            }
        }

        fun onBlockMetaSaved(message: BaseMessage?, exception: SendbirdException?) {

        }

        /**
         * Only artists trigger follow-up work for files. Fan file messages skip the blocked-user
         * flag that fan user messages get.
         */
        fun onFileMessageSent(
            result: MethodChannel.Result,
            isArtist: Boolean,
            channel: GroupChannel,
            subChannelUrls: List<String>?,
            sendbirdDelegate: ChannelManager,
            channelUrl: String,
            fileId: String?,
            file: FileMessage?,
            exception: SendbirdException?
        ) {
            if (exception != null) {
                result.error(exception.code.toString(), exception.message, null)
                return
            }

            if (isArtist) {
                // Both keys are cleared before forwarding, because the file chain later writes a
                // sub-channel entry and a file id.
                channel.deleteMetaArrays(file!!, listOf("sub_channel_message_id", "file_id")) { updatedMessage, metaException ->
                    updateFileSubChannelMeta(
                        subChannelUrls,
                        sendbirdDelegate,
                        channel,
                        file,
                        channelUrl,
                        fileId,
                        "sub_channel_message_id",
                        "file_id",
                        updatedMessage,
                        metaException
                    )
                }
            }

            result.success(
                if (file != null) {
                    ChatMapper.toMap(file)
                } else {
                    null
                }
            )
        }

        /**
         * Applies the same sub-channel filter as updateSubChannelMeta but forwards file messages.
         * fileId is passed along untouched for the final step.
         */
        fun updateFileSubChannelMeta(
            list: List<String>?,
            sendbirdDelegate: ChannelManager,
            channel: GroupChannel,
            file: FileMessage,
            channelUrl: String,
            fileId: String?,
            subChannelMetaArrayKey: String,
            fileIdKey: String,
            updatedMessage: BaseMessage?,
            exception: SendbirdException?
        ) {
            if (exception != null) return

            list?.forEach { subChannelUrl ->
                val mGroupChannel = sendbirdDelegate.channelCollection?.sortedChannels?.firstOrNull { channel -> channel.url == subChannelUrl && channel.url != channelUrl }
                if (mGroupChannel != null) {
                    channel.forwardFileMessage(mGroupChannel, file) { uploadable, forwardException ->
                        onFileSubChannelMetaUpdated(
                            fileId = fileId,
                            file = file,
                            subChannelMetaArrayKey = subChannelMetaArrayKey,
                            fileIdKey = fileIdKey,
                            mGroupChannel = mGroupChannel,
                            channel = channel,
                            forwardedMessage = uploadable,
                            exception = forwardException
                        )
                    }
                }
            }
        }

        /**
         * Records the forward only when fileId is non-null as well. With no fileId, a successful
         * forward leaves no meta entry.
         */
        fun onFileSubChannelMetaUpdated(
            fileId: String?,
            file: FileMessage,
            subChannelMetaArrayKey: String,
            fileIdKey: String,
            mGroupChannel: GroupChannel,
            channel: GroupChannel,
            forwardedMessage: FileMessage?,
            exception: SendbirdException?
        ) {
            if (exception != null) return
            if (forwardedMessage != null && fileId != null) {
                val metaArrays = file
                    .getMetaArrays(
                        listOf(subChannelMetaArrayKey, fileIdKey)
                    )
                // Both meta arrays come from one getMetaArrays call. first throws if either key is
                // missing from the result.
                metaArrays.first { it.key == subChannelMetaArrayKey }.apply {
                    val subChannelInfo: MutableMap<String, Any> = LinkedHashMap()
                    subChannelInfo["message_id"] = forwardedMessage.messageId
                    subChannelInfo["sub_channel_url"] = mGroupChannel.url

                    val json = JSONObject(subChannelInfo).toString()
                    addValue(json)

                }.also { metadata ->
                    metaArrays.first { it.key == fileIdKey }.apply {
                        addValue(fileId)
                    }.also { fileIdMetadata ->
                        channel.addMetaArrays(file, listOf(metadata, fileIdMetadata)) { savedMessage, saveException ->
                            onFileMetaSaved(savedMessage, saveException)
                        }
                    }
                }
            }
        }

        fun onFileMetaSaved(message: BaseMessage?, exception: SendbirdException?) {

        }

        /**
         * Mirrors onUserMessageSent for resent user messages. It replies at once and starts the
         * same artist or blocked-user chain through the resend-specific callbacks.
         */
        fun onResendUserMessage(
            result: MethodChannel.Result,
            isArtist: Boolean,
            channel: GroupChannel,
            subChannelUrls: List<String>?,
            sendbirdDelegate: ChannelManager,
            channelUrl: String,
            message: UserMessage?,
            exception: SendbirdException?
        ) {
            if (exception != null) {
                result.error(exception.code.toString(), exception.message, null)
                return
            }

            if (isArtist) {
                channel.deleteMetaArrays(message!!, listOf("sub_channel_message_id")) { updatedMessage, metaException ->
                    updateResendSubChannelMeta(
                        subChannelUrls,
                        sendbirdDelegate,
                        channel,
                        message,
                        channelUrl,
                        "sub_channel_message_id",
                        updatedMessage,
                        metaException
                    )
                }
            } else {
                // A connected user is required, as in onUserMessageSent. Only the exact metadata
                // value "true" triggers the flag.
                val currentUser: CurrentUser = ChatClient.getCurrentUser()!!
                val isBlockedByOperator = currentUser.metaData["is_blocked_by_operator"] ?: "false"
                if (isBlockedByOperator == "true") {
                    channel.deleteMetaArrays(message!!, listOf("is_blocked_by_operator")) { updatedMessage, metaException ->
                        onResendBlockedUserMetaUpdate(
                            message,
                            "is_blocked_by_operator",
                            channel,
                            updatedMessage,
                            metaException
                        )
                    }
                }
            }

            result.success(
                if (message != null) {
                    ChatMapper.toMap(message)
                } else {
                    null
                }
            )

        }

        /**
         * Identical filtering to updateSubChannelMeta. The resent message is forwarded to each
         * loaded sub-channel other than channelUrl.
         */
        fun updateResendSubChannelMeta(
            list: List<String>?,
            sendbirdDelegate: ChannelManager,
            channel: GroupChannel,
            message: UserMessage,
            channelUrl: String,
            subChannelMetaArrayKey: String,
            updatedMessage: BaseMessage?,
            exception: SendbirdException?
        ) {
            if (exception != null) return

            list?.forEach { subChannelUrl ->
                val mGroupChannel = sendbirdDelegate.channelCollection?.sortedChannels?.firstOrNull { channel -> channel.url == subChannelUrl && channel.url != channelUrl }
                if (mGroupChannel != null) {
                    channel.forwardUserMessage(mGroupChannel, message) { resendMessage, forwardException ->
                        onResendSubChannelMetaUpdated(
                            message = message,
                            subChannelMetaArrayKey = subChannelMetaArrayKey,
                            mGroupChannel = mGroupChannel,
                            channel = channel,
                            forwardedMessage = resendMessage,
                            exception = forwardException
                        )
                    }
                }
            }
        }

        /**
         * Appends the same {"message_id","sub_channel_url"} JSON to the first array under the key
         * and saves it, as onSubChannelMetaUpdated does.
         */
        fun onResendSubChannelMetaUpdated(
            message: UserMessage,
            subChannelMetaArrayKey: String,
            mGroupChannel: GroupChannel,
            channel: GroupChannel,
            forwardedMessage: UserMessage?,
            exception: SendbirdException?
        ) {
            if (exception != null) return


            if (forwardedMessage != null) {
                message
                    .getMetaArrays(
                        listOf(subChannelMetaArrayKey)
                    )[0].apply {
                        val subChannelInfo: MutableMap<String, Any> = LinkedHashMap()
                        subChannelInfo["message_id"] = forwardedMessage.messageId
                        subChannelInfo["sub_channel_url"] = mGroupChannel.url

                        val json = JSONObject(subChannelInfo).toString()
                        addValue(json)
                    }.also { metadata ->
                        channel.addMetaArrays(message, listOf(metadata)) { savedMessage, saveException ->
                            onResendSubChannelMetaSaved(savedMessage, saveException)
                        }
                    }
            }
        }

        fun onResendSubChannelMetaSaved(message: BaseMessage?, exception: SendbirdException?) {

        }

        /**
         * Appends "true" to the blocked-user array of the resent message and saves it. A failed
         * delete stops the chain.
         */
        fun onResendBlockedUserMetaUpdate(
            message: UserMessage?,
            blockUserMetaArrayKey: String,
            channel: GroupChannel,
            updatedMessage: BaseMessage?,
            exception: SendbirdException?
        ) {
            if (exception != null) return

            val metaArrays = message!!.getMetaArrays(listOf(blockUserMetaArrayKey))
            metaArrays.first { it.key == blockUserMetaArrayKey }.apply {
                addValue("true")
            }.also { metaArray ->
                channel.addMetaArrays(message, listOf(metaArray)) { savedMessage, saveException ->
                    onResendBlockMetaSaved(savedMessage, saveException)
                }
            }
        }

        fun onResendBlockMetaSaved(message: BaseMessage?, exception: SendbirdException?) {

        }

        /**
         * The user is checked before the exception. A null user answers a generic SENDBIRD_ERROR
         * even when an exception is present, and a user with an exception answers that exception.
         */
        fun onConnectResult(
            result: MethodChannel.Result,
            currentNickname: String,
            currentProfileImageUrl: String,
            fcmToken: String,
            currentUser: CurrentUser?,
            exception: SendbirdException?
        ) {
            if (currentUser != null) {
                if (exception != null) {
                    result.error(exception.code.toString(), exception.message, null)
                    return
                }
                // The profile is updated only when the nickname or image URL differs from Dart's
                // values. Either way the push token is registered afterwards, and its result is
                // the reply.
                if (currentUser.nickname != currentNickname || currentUser.profileImageUrl != currentProfileImageUrl) {
                    val updateParams = UserUpdateParams().apply {
                        nickname = currentNickname
                        profileImageUrl = currentProfileImageUrl
                    }
                    ChatClient.updateCurrentUserInfo(
                        updateParams
                    ) { updateException: SendbirdException? -> onNicknameUpdated(result, fcmToken, updateException) }
                } else {
                    // Profile unchanged means the token is registered directly. The reply comes
                    // through onPushTokenUnregistered, which answers exactly like
                    // onPushTokenRegistered.
                    ChatClient.registerGcmToken(
                        fcmToken,
                        true
                    ) { pushToken: PushToken?, tokenException: SendbirdException? ->
                        onPushTokenUnregistered(
                            result,
                            pushToken,
                            tokenException
                        )
                    }
                }
            } else {
                result.error("SENDBIRD_ERROR", "Sendbird connect error", null)
            }
        }

        /**
         * Registers the push token only after the profile update succeeds. The token callback
         * gives the reply.
         */
        fun onNicknameUpdated(result: MethodChannel.Result, fcmToken: String, exception: SendbirdException?) {
            if (exception != null) {
                result.error(exception.code.toString(), exception.message, null)
                return
            }
            ChatClient.registerGcmToken(
                fcmToken,
                true
            ) { pushToken: PushToken?, tokenException: SendbirdException? ->
                onPushTokenRegistered(result, pushToken, tokenException)
            }
        }

        /**
         * Replies to connect once the push token is registered, or with the registration's error.
         */
        fun onPushTokenRegistered(result: MethodChannel.Result, pushToken: PushToken?, exception: SendbirdException?) {
            if (exception != null) {
                result.error(exception.code.toString(), exception.message, null)
            } else {
                result.success(true)
            }
        }

        /**
         * Despite the name, it handles a registration result and replies true or the error, just
         * like onPushTokenRegistered.
         */
        fun onPushTokenUnregistered(result: MethodChannel.Result, pushToken: PushToken?, exception: SendbirdException?) {
            if (exception != null) {
                result.error(exception.code.toString(), exception.message, null)
            } else {
                result.success(true)
            }
        }

        /**
         * Mirrors onFileMessageSent for resends. For artists, the two keys are cleared before
         * forwarding, and the reply goes out right away.
         */
        fun onResendFileMessage(
            result: MethodChannel.Result,
            isArtist: Boolean,
            channel: GroupChannel,
            subChannelUrls: List<String>?,
            sendbirdDelegate: ChannelManager,
            channelUrl: String,
            fileId: String?,
            file: FileMessage?,
            exception: SendbirdException?
        ) {
            if (exception != null) {
                result.error(exception.code.toString(), exception.message, null)
                return
            }

            if (isArtist) {
                channel.deleteMetaArrays(
                    file!!,
                    listOf("sub_channel_message_id", "file_id")
                ) { updatedMessage, metaException ->
                    updateResendFileSubChannelMeta(
                        subChannelUrls,
                        sendbirdDelegate,
                        channel,
                        file,
                        channelUrl,
                        fileId,
                        "sub_channel_message_id",
                        "file_id",
                        updatedMessage,
                        metaException
                    )
                }
            }

            // A null file replies success with null, not an error.
            result.success(
                if (file != null) ChatMapper.toMap(file) else null
            )
        }

        /**
         * Same filter as updateFileSubChannelMeta. The loaded sub-channels other than channelUrl
         * each receive a forwarded copy of the resent file.
         */
        fun updateResendFileSubChannelMeta(
            list: List<String>?,
            sendbirdDelegate: ChannelManager,
            channel: GroupChannel,
            file: FileMessage,
            channelUrl: String,
            fileId: String?,
            subChannelMetaArrayKey: String,
            fileIdKey: String,
            updatedMessage: BaseMessage?,
            exception: SendbirdException?
        ) {
            if (exception != null) return

            list?.forEach { subChannelUrl ->
                val mGroupChannel: GroupChannel? = sendbirdDelegate.channelCollection?.sortedChannels?.firstOrNull { channel -> channel.url == subChannelUrl && channel.url != channelUrl }
                if (mGroupChannel != null) {
                    channel.forwardFileMessage(mGroupChannel, file) { fileMessage, forwardException ->
                        onResendFileSubChannelMetaUpdated(
                            fileId = fileId,
                            file = file,
                            subChannelMetaArrayKey = subChannelMetaArrayKey,
                            fileIdKey = fileIdKey,
                            mGroupChannel = mGroupChannel,
                            channel = channel,
                            forwardedMessage = fileMessage,
                            exception = forwardException
                        )
                    }
                }
            }
        }

        /**
         * Needs both a forwarded message and a fileId. It writes the sub-channel JSON and the file
         * id into their arrays and saves both in one call.
         */
        fun onResendFileSubChannelMetaUpdated(
            fileId: String?,
            file: FileMessage,
            subChannelMetaArrayKey: String,
            fileIdKey: String,
            mGroupChannel: GroupChannel,
            channel: GroupChannel,
            forwardedMessage: FileMessage?,
            exception: SendbirdException?
        ) {
            if (exception != null) return
            if (forwardedMessage != null && fileId != null) {
                val metaArrays = file
                    .getMetaArrays(
                        listOf(subChannelMetaArrayKey, fileIdKey)
                    )
                metaArrays.first { it.key == subChannelMetaArrayKey }.apply {
                    val subChannelInfo: MutableMap<String, Any> = LinkedHashMap()
                    subChannelInfo["message_id"] = forwardedMessage.messageId
                    subChannelInfo["sub_channel_url"] = mGroupChannel.url

                    val json = JSONObject(subChannelInfo).toString()
                    addValue(json)

                }.also { metadata ->
                    metaArrays.first { it.key == fileIdKey }.apply {
                        addValue(fileId)
                    }.also { fileIdMetadata ->
                        channel.addMetaArrays(file, listOf(metadata, fileIdMetadata)) { savedMessage, saveException ->
                            onResendFileMetaSaved(savedMessage, saveException)
                        }
                    }
                }
            }
        }

        fun onResendFileMetaSaved(message: BaseMessage?, exception: SendbirdException?) {

        }

        /**
         * A null user answers a generic error. A user with an exception answers that exception,
         * and otherwise the reply is true.
         */
        fun onReconnectResult(
            result: MethodChannel.Result,
            user: CurrentUser?,
            exception: SendbirdException?
        ) {
            if (user != null) {
                if (exception != null) {
                    result.error(exception.code.toString(), exception.message, null)
                    return
                }
                result.success(true)
            } else {
                result.error("SENDBIRD_ERROR", "Sendbird reconnect error", null)
            }
        }

        /**
         * Replies with translations[targetLanguage], which is null when the SDK has no entry for
         * that language code.
         */
        fun onTranslateResult(result: MethodChannel.Result, targetLanguage: String, message: UserMessage?, exception: SendbirdException?) {
            if (exception != null) {
                result.error(exception.code.toString(), exception.message, null)
                return
            }
            if (message != null) {
                result.success(message.translations[targetLanguage])
            }
        }

        /**
         * Maps the event with the URL Dart sent, so Dart receives the same shape it gets from
         * "messageReactionUpdated".
         */
        fun onAddReactionResult(
            result: MethodChannel.Result,
            channelUrl: String,
            event: ReactionEvent?,
            exception: SendbirdException?
        ) {
            if (exception != null) {
                result.error(exception.code.toString(), exception.message, null)
                return
            }
            if (event != null) {
                val map = ChatMapper.toReactionMap(channelUrl, event)
                result.success(map)
            }
        }

        /**
         * Answers the same way as onAddReactionResult, using the event that follows the removal.
         */
        fun onDeleteReactionResult(
            result: MethodChannel.Result,
            channelUrl: String,
            event: ReactionEvent?,
            exception: SendbirdException?
        ) {
            if (exception != null) {
                result.error(exception.code.toString(), exception.message, null)
                return
            }
            if (event != null) {
                val map = ChatMapper.toReactionMap(channelUrl, event)
                result.success(map)
            }
        }

        /**
         * The SDK's returned list is ignored. Success echoes the requestId Dart sent so it can
         * drop that item.
         */
        fun onDeleteMessageResult(
            result: MethodChannel.Result,
            requestId: String,
            deletedRequestsIds: MutableList<BaseMessage>?,
            exception: SendbirdException?
        ) {
            if (exception == null) {
                result.success(requestId)
            } else {
                result.error(exception.code.toString(), exception.message, null)
            }
        }

        /**
         * Only notifies Dart through the event channel on success. No MethodChannel.Result is
         * involved, and failures are silent.
         */
        fun onMarkAsReadResult(sendbirdDelegate: ChannelManager, channelUrl: String, exception: SendbirdException?) {
            if (exception == null) {
                sendbirdDelegate.methodChannel.invokeMethod("markAsReadChannel", channelUrl)
            }
        }

        /**
         * Successful pages are appended to sendbirdDelegate.messages, so successive thread loads
         * add up until clearMessageDetailList empties it.
         */
        fun onLoadPreviousMessages(
            result: MethodChannel.Result,
            sendbirdDelegate: ChannelManager,
            parentMessage: BaseMessage?,
            list: List<BaseMessage>?,
            exception: SendbirdException?
        ) {
            if (exception != null) {
                result.error(exception.code.toString(), exception.message, null)
                return
            }
            var mapList: List<HashMap<String, Any?>> = ArrayList()
            if (list != null) {
                // A null list answers an empty list and leaves the thread list unchanged.
                mapList = ChatMapper.toMapList(list)

                sendbirdDelegate.messages.addAll(list)
            }
            result.success(mapList)
        }

        fun onDeleteDeviceTokenResult(result: MethodChannel.Result, exception: SendbirdException?) {
            if (exception != null) {
                result.error(exception.code.toString(), exception.message, null)
                return
            }
            ChatClient.runOnMainExecutor(null)
            result.success(true)
        }

        /**
         * Replies true once the profile update succeeds, or with the update's exception.
         */
        fun onUpdateUserInfoResult(result: MethodChannel.Result, exception: SendbirdException?) {
            if (exception != null) {
                result.error(exception.code.toString(), exception.message, null)
                return
            }
            result.success(true)
        }

        /**
         * isOn true installs a handler that sends only the channel map as "inAppMessagePush". isOn
         * false removes whatever handler holds that key. Either way the reply is true once the
         * push setting has been saved.
         */
        fun onUpdatePushPreferenceResult(result: MethodChannel.Result, isOn: Boolean, sendbirdDelegate: ChannelManager, exception: SendbirdException?) {
            if (exception != null) {
                result.error(exception.code.toString(), exception.message, null)
                return
            }

            if (isOn == true) {
                ChatClient.addChannelHandler("groupChannelHandler", object : GroupChannelHandler() {
                    override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {
                        if (message.isPushEnabled && channel is GroupChannel) {
                            sendbirdDelegate.methodChannel.invokeMethod("inAppMessagePush", ChatMapper.toChannelMap(channel))
                        }
                    }
                })
            }
            else {
                ChatClient.removeChannelHandler("groupChannelHandler")
            }
            result.success(true)
        }
    }
}
