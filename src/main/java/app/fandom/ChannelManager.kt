/*
 * Bridges the chat SDK's live group-channel list and per-channel message collection to Flutter,
 * turning each collection event into a MethodChannel call whose payload is built by ChatMapper.
 * startChannelListListener has to run first: startMessageCollection finds its channel among the
 * sortedChannels of channelCollection, so with no channel collection it returns false. Each start
 * method disposes the collection it replaces, so this manager keeps at most one of each kind. The
 * load methods work on whichever collection is stored at the time and do nothing, without calling
 * their completion, when it is null.
 */
package app.fandom

import app.chat.ChatClient
import app.message.ReplyType
import app.message.SendingStatus
import app.message.BaseMessage
import app.config.GroupChannelCollectionCreateParams
import app.config.MessageCollectionCreateParams
import app.config.MessageListParams
import app.groupchannel.GroupChannel
import groupchannel.ChannelSortOrder
import app.messagecollection.GroupChannelCollection
import app.messagecollection.GroupChannelContext
import app.messagecollection.MessageCollection
import app.messagecollection.UpsertPolicy
import app.messagecollection.MessageSendingContext
import app.messagecollection.CollectionEventSource
import app.error.SendbirdException
import mapper.ChatMapper
import app.callbacks.GroupChannelListHandler
import app.callbacks.GroupChannelEventHandler
import app.callbacks.MessageListsCallback
import io.flutter.plugin.common.MethodChannel
import app.config.ChannelListQueryParams
import message.filter.MessagePayloadFilter
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class ChannelManager(val methodChannel: MethodChannel) {
    internal var channelCollection: GroupChannelCollection? = null
    internal var messageCollection: MessageCollection? = null
    var messages: MutableList<BaseMessage> = mutableListOf()

    fun startChannelListListener(): Boolean {
        // 1. Create a list query params object
        val params = ChannelListQueryParams()
        // 2. Configure the list query params (optional)
        params.order = ChannelSortOrder.LATEST_LAST_MESSAGE
        params.includeEmpty = true
        params.includeFrozen = true

        // 3. Create a list query object
        val channelListQuery = GroupChannel.createMyGroupChannelListQuery(params)

        try {
            // 4. Create the collection params and set their handler
            val collectionParams = GroupChannelCollectionCreateParams(channelListQuery)
            // Each event is forwarded to Dart under its own method name. Added and updated
            // channels go as lists of channel maps, deleted ones as plain URLs.
            collectionParams.collectionHandler = (object : GroupChannelListHandler {
                override fun onChannelsAdded(
                    context: GroupChannelContext,
                    channels: List<GroupChannel>,
                ) {
                    // Sized to the incoming list, since there is exactly one map per channel.
                    val channelsMaps = ArrayList<Any>(channels.size)
                    for (channel in channels) {
                        channelsMaps.add(ChatMapper.toChannelMap(channel))
                    }
                    methodChannel.invokeMethod("channelCollectionAdded", channelsMaps)
                }

                override fun onChannelsUpdated(
                    context: GroupChannelContext,
                    channels: List<GroupChannel>
                ) {
                    val eventSource = context.collectionEventSource
                    // Only updates from EVENT_CHANNEL_CHANGED reach Dart. Updates from any other
                    // source produce no call.
                    if (eventSource === CollectionEventSource.EVENT_CHANNEL_CHANGED) {

                        val channelsMaps = arrayListOf<Any>()
                        channels.forEach { channel ->
                            channelsMaps.add(ChatMapper.toChannelMap(channel))
                        }
                        methodChannel.invokeMethod("channelCollectionUpdated", channelsMaps)
                    }

                }

                override fun onChannelsDeleted(
                    context: GroupChannelContext,
                    deletedChannelUrls: List<String>
                ) {
                    methodChannel.invokeMethod("channelCollectionDeleted", deletedChannelUrls)
                }

            })
            // 5. Create the channel collection from the params, disposing the one it replaces
            channelCollection?.dispose()
            channelCollection = ChatClient.createGroupChannelCollection(collectionParams)
            // True once the collection exists. False when creation throws SendbirdException.
            return true

        } catch (e: SendbirdException) {
            // An error occurred.
            return false
        }
    }

    /**
     * Returns false when the URL is not among the loaded channels or when creating the collection
     * throws SendbirdException. JSON cast errors and a null current user are not
     * SendbirdException, so they propagate to the caller. thread turns on thread info in the
     * payload and limits messages to custom type "artist".
     */
    fun startMessageCollection(channelUrl: String, thread: Boolean): Boolean {

        // Only channels already loaded into channelCollection can match. A URL from a page not yet
        // loaded gives false.
        val channel = this.channelCollection?.sortedChannels?.firstOrNull { it.url == channelUrl }

        if (channel != null) {
            // channel.data must hold a JSON object with an "artists" array of objects with a string
            // "userId". Any other shape throws here.
            val channelMetaInfo = JSONTokener(channel.data).nextValue() as JSONObject
            val artistsArray = channelMetaInfo.get("artists") as JSONArray

            var userIds = arrayListOf<String>()

            val currentUserId = ChatClient.getCurrentUser()?.userId

            // With an empty artists array the range 0..-1 is empty, and userIds ends up holding
            // only the current user.
            for (i in 0..artistsArray.length() - 1) {
                var artist = artistsArray.get(i) as JSONObject

                userIds.add(artist.get("userId") as String)
            }

            // Must be non-null or !! throws. Example: artists [a, b] give userIds [a, b,
            // currentUserId].
            userIds.add(currentUserId!!)

            val filterParams = MessageListParams()
            val payloadFilter = MessagePayloadFilter()
            payloadFilter.includeMetaArray = true
            payloadFilter.includeThreadInfo = thread
            filterParams.replyType = ReplyType.ALL
            filterParams.hintFilters = userIds
            filterParams.reverse = false
            filterParams.messagePayloadFilter = payloadFilter
            if (thread) {
                filterParams.customType = "artist"
            }

            try {
                val params = MessageCollectionCreateParams(channel, filterParams)
                // Turns collection events into Dart calls. Removed channels, cleared collections
                // and deleted messages are not forwarded.
                params.messageCollectionHandler = (object : GroupChannelEventHandler {
                    override fun onChannelAdded(
                        context: GroupChannelContext,
                        channel: GroupChannel
                    ) {
                        val eventSource = context.collectionEventSource
                        // A single channel map is sent here, not a list.
                        if (eventSource === CollectionEventSource.EVENT_CHANNEL_CHANGED) {
                            val channelMap = ChatMapper.toChannelMap(channel)
                            methodChannel.invokeMethod("messageCollectionChannelUpdated", channelMap)
                        }

                    }

                    override fun onChannelRemoved(
                        context: GroupChannelContext,
                        channelUrl: String
                    ) {

                    }

                    override fun onMessagesUpdated(
                        context: MessageSendingContext,
                        channel: GroupChannel,
                        messages: List<BaseMessage>
                    ) {
                        // FAILED updates go out as "messageAdded", not "messageUpdated". SUCCEEDED
                        // updates are sent only for thread-info or message-updated sources, and
                        // every other status or source is dropped.
                        when (context.messagesSendingStatus) {
                            SendingStatus.FAILED -> {
                                val messagesMaps = ChatMapper.toMessageMaps(messages)
                                methodChannel.invokeMethod("messageAdded", messagesMaps)
                            }

                            SendingStatus.SUCCEEDED -> {
                                if (context.collectionEventSource == CollectionEventSource.EVENT_THREAD_INFO_UPDATED || context.collectionEventSource == CollectionEventSource.EVENT_MESSAGE_UPDATED) {
                                    val messagesMaps = ChatMapper.toMessageMaps(messages)
                                    methodChannel.invokeMethod("messageUpdated", messagesMaps)
                                }
                            }

                            else -> {

                            }

                        }
                    }

                    override fun onCleared() {

                    }

                    override fun onMessagesAdded(
                        context: MessageSendingContext,
                        channel: GroupChannel,
                        messages: List<BaseMessage>
                    ) {
                        // A failed add is only printed, and Dart gets no call.
                        when (context.messagesSendingStatus) {
                            SendingStatus.FAILED -> {
                                print("failed")
                            }

                            SendingStatus.SUCCEEDED -> {
                                // "markAsReadChannel" is sent only when markAsRead reports no
                                // error. "messageAdded" below is sent whatever the outcome of that
                                // call.
                                channel.markAsRead { e ->
                                    if (e == null) {
                                        methodChannel.invokeMethod("markAsReadChannel", channel.url)
                                    }
                                }
                                val messagesMaps = ChatMapper.toMessageMaps(messages)
                                methodChannel.invokeMethod("messageAdded", messagesMaps)
                            }

                            else -> {

                            }

                        }
                    }

                    override fun onMessagesDeleted(
                        context: MessageSendingContext,
                        channel: GroupChannel,
                        messages: List<BaseMessage>
                    ) {
                        context.messagesSendingStatus
                    }

                })


                // The collection it replaces stops listening first.
                messageCollection?.dispose()
                messageCollection = ChatClient.createMessageCollection(params)

                // The channel is marked read once the collection exists. true is returned without
                // waiting for this callback.
                channel.markAsRead { error ->
                    if (error == null) {
                        methodChannel.invokeMethod("markAsReadChannel", channelUrl)
                    }
                }
                return true;
            } catch (e: SendbirdException) {
                return false
            }
        } else {
            return false;
        }
    }

    /**
     * Splits one initialize call in two. The cached list and its error go to the completion. The
     * API result goes straight to Dart as "messageCollectionInitial", carrying either the error
     * code or the message maps, so Dart tells them apart by payload type.
     */
    class MessageCollectionCallback(
        private val completion: (List<BaseMessage>?, SendbirdException?) -> Unit,
        private val channelManager: ChannelManager
    ) : MessageListsCallback {
        override fun onMessagesLoaded(list: List<BaseMessage>?, e: SendbirdException?) {
            completion(list, e)
        }

        override fun onApiResult(list: List<BaseMessage>?, e: SendbirdException?) {
            if (e != null) {
                channelManager.methodChannel.invokeMethod("messageCollectionInitial", e.code)
                return
            }
            // With no error and a null list, nothing is sent.
            if (list != null) {
                val messagesMaps = ChatMapper.toMessageMaps(list)
                channelManager.methodChannel.invokeMethod("messageCollectionInitial", messagesMaps)
            }
        }

    }

    /**
     * Starts the stored message collection with the cache-and-replace policy. Cached messages
     * reach cacheCompletion, and API results reach Dart through onApiResult.
     */
    fun loadCachedMessages(cacheCompletion: (List<BaseMessage>?, SendbirdException?) -> Unit) {
        this.messageCollection?.let {
            val callback = MessageCollectionCallback(cacheCompletion, this)
            it.initialize(UpsertPolicy.CACHE_AND_REPLACE_BY_API, callback)
        }
    }

    fun loadChannels(completion: (List<GroupChannel>?, SendbirdException?) -> Unit) {
        this.channelCollection?.let {
            // When hasMore() is false the completion is never called, unlike loadMessages, which reports
            // false.
            if (it.hasMore()) {
                // The channels and error from loadMore are passed through unchanged.
                it.loadMore { channels, e -> completion(channels, e) }
            }
        }
    }

    /**
     * The third argument says whether a page was requested: true with whatever loadPrevious
     * returns, false with two nulls once no previous messages remain.
     */
    fun loadMessages(completion: (List<BaseMessage>?, SendbirdException?, Boolean) -> Unit) {

        this.messageCollection?.let {
            if (it.hasPreviousMessages) {

                it.loadPrevious { messages, e ->
                    completion(
                        messages,
                        e,
                        true
                    )
                }
            } else {
                completion(null, null, false)
            }
        }
    }
}
