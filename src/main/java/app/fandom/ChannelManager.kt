package app.fandom

import sendbird.chat.t_2
import app.message.c0_2
import app.message.d0_2
import app.message.e_2
import app.config.d_2
import app.config.h_2
import app.config.i_2
import app.groupchannel.u_2
import groupchannel.b_2
import app.messagecollection.k0_2
import app.messagecollection.m0_2
import app.messagecollection.t0_2
import app.messagecollection.u0_2
import app.messagecollection.v0_2
import app.messagecollection.y_2
import app.error.g_2
import mapper.ChatMapper
import app.callbacks.n_2
import app.callbacks.r_2
import app.callbacks.s_2
import oc.j_2
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Holds one channel collection and one message collection. Starting again replaces the previous
 * one.
 */
class ChannelManager(val methodChannel: j_2) {
    var channelCollection: k0_2? = null
    var messageCollection: t0_2? = null
    var messages: List<e_2> = mutableListOf()

    fun startChannelListListener(): Boolean {
        // 1. Create a list query params object
        val params = ha.e_2()
        // 2. Configure the list query params (optional)
        params.W(b_2.LATEST_LAST_MESSAGE)
        params.T(true)
        params.S(true)

        // 3. Create a list query object
        val channelListQuery = u_2.i0.b(params)

        try {
            // 4. Create the collection params and set their handler
            val controller = d_2(channelListQuery)
            controller.f(object : n_2 {
                override fun b(
                    context: m0_2,
                    channels: List<u_2>,
                ) {
                    val channelsMaps = ArrayList<Any>(channels.size)
                    for (channel in channels) {
                        channelsMaps.add(ChatMapper.toChannelMap(channel))
                    }
                    methodChannel.c("channelCollectionAdded", channelsMaps)
                }

                override fun a(
                    context: m0_2,
                    channels: List<u_2>
                ) {
                    val eventSource = context.a()
                    // Only channel-changed events are forwarded. Updates from other sources are
                    // dropped.
                    if (eventSource === y_2.EVENT_CHANNEL_CHANGED) {

                        val channelsMaps = arrayListOf<Any>()
                        channels.forEach { channel ->
                            channelsMaps.add(ChatMapper.toChannelMap(channel))
                        }
                        methodChannel.c("channelCollectionUpdated", channelsMaps)
                    }

                }

                override fun c(
                    context: m0_2,
                    deletedChannelUrls: List<String>
                ) {
                    methodChannel.c("channelCollectionDeleted", deletedChannelUrls)
                }

            })
            // 5. Create the channel collection from the params
            channelCollection = t_2.z(controller)
            // True once the collection exists. False when creation throws g_2.
            return true

        } catch (e: g_2) {
            // An error occurred.
            return false
        }
    }

    fun startMessageCollection(channelUrl: String, thread: Boolean): Boolean {

        // The channel must already be loaded into channelCollection. Otherwise, or before
        // startChannelListListener, this returns false.
        val channel = this.channelCollection?.W()?.firstOrNull { it.N() == channelUrl }

        if (channel != null) {
            // H() must hold a JSON object with an "artists" array of objects with a string
            // "userId". Any other shape throws here.
            val channelMetaInfo = JSONTokener(channel.H()).nextValue() as JSONObject
            val artistsArray = channelMetaInfo.get("artists") as JSONArray

            var userIds = arrayListOf<String>()

            val artistId = t_2.G()?.f()

            for (i in 0..artistsArray.length() - 1) {
                var artist = artistsArray.get(i) as JSONObject

                userIds.add(artist.get("userId") as String)
            }

            // Must be non-null or !! throws. Example: artists [a, b] give userIds [a, b,
            // artistId].
            userIds.add(artistId!!)

            val filterParams = i_2()
            val payloadFilter = ia.a_2()
            payloadFilter.h(true)
            payloadFilter.i(thread)
            filterParams.C(c0_2.ALL)
            filterParams.t(userIds)
            filterParams.s(false)
            filterParams.o(payloadFilter)
            // Thread mode additionally filters on "artist".
            if (thread) {
                filterParams.l("artist")
            }

            try {
                val params = h_2(channel, filterParams)
                params.h(object : r_2 {
                    override fun b(
                        context: m0_2,
                        channel: u_2
                    ) {
                        val eventSource = context.a()
                        if (eventSource === y_2.EVENT_CHANNEL_CHANGED) {
                            val channelMap = ChatMapper.toChannelMap(channel)
                            methodChannel.c("messageCollectionChannelUpdated", channelMap)
                        }

                    }

                    override fun d(
                        context: m0_2,
                        channelUrl: String
                    ) {

                    }

                    override fun e(
                        context: v0_2,
                        channel: u_2,
                        messages: List<e_2>
                    ) {
                        // Messages in FAILED state are reported as added. Successful ones are
                        // reported only for thread-info or message updates.
                        when (context.d()) {
                            d0_2.FAILED -> {
                                val messagesMaps = ChatMapper.toMessageMaps(messages)
                                methodChannel.c("messageAdded", messagesMaps)
                            }

                            d0_2.SUCCEEDED -> {
                                if (context.a() == y_2.EVENT_THREAD_INFO_UPDATED || context.a() == y_2.EVENT_MESSAGE_UPDATED) {
                                    val messagesMaps = ChatMapper.toMessageMaps(messages)
                                    methodChannel.c("messageUpdated", messagesMaps)
                                }
                            }

                            else -> {

                            }

                        }
                    }

                    override fun f() {

                    }

                    override fun a(
                        context: v0_2,
                        channel: u_2,
                        messages: List<e_2>
                    ) {
                        when (context.d()) {
                            d0_2.FAILED -> {
                                print("failed")
                            }

                            d0_2.SUCCEEDED -> {
                                // Each successful batch marks the channel read. The caller is
                                // notified only when that call reports no error.
                                channel.q1 { e ->
                                    if (e == null) {
                                        methodChannel.c("markAsReadChannel", channel.N())
                                    }
                                }
                                val messagesMaps = ChatMapper.toMessageMaps(messages)
                                methodChannel.c("messageAdded", messagesMaps)
                            }

                            else -> {

                            }

                        }
                    }

                    override fun c(
                        context: v0_2,
                        channel: u_2,
                        messages: List<e_2>
                    ) {
                        context.d()
                    }

                })



                messageCollection = t_2.A(params)

                // The channel is also marked read once when the collection opens.
                channel.q1 { error ->
                    if (error == null) {
                        methodChannel.c("markAsReadChannel", channelUrl)
                    }
                }
                return true;
            } catch (e: g_2) {
                return false
            }
        } else {
            return false;
        }
    }

    class MessageCollectionCallback(
        private val completion: (List<e_2>?, g_2?) -> Unit,
        private val channelManager: ChannelManager
    ) : s_2 {
        /**
         * Cached results go straight to the caller's completion.
         */
        override fun a(list: List<e_2>?, e: g_2?) {
            completion(list, e)
        }

        /**
         * Errors and message lists share the "messageCollectionInitial" event, so the receiver
         * must handle both payload kinds.
         */
        override fun b(list: List<e_2>?, e: g_2?) {
            if (e != null) {
                channelManager.methodChannel.c("messageCollectionInitial", e.a())
                return
            }
            if (list != null) {
                var messagesMaps: List<Any> = ArrayList<Any>()
                messagesMaps = ChatMapper.toMessageMaps(list)
                channelManager.methodChannel.c("messageCollectionInitial", messagesMaps)
            }
        }

    }

    fun loadCachedMessages(cacheCompletion: (List<e_2>?, g_2?) -> Unit) {
        // When no message collection exists, the completion is never called.
        this.messageCollection?.let {
            val callback = MessageCollectionCallback(cacheCompletion, this)
            it.P0(u0_2.CACHE_AND_REPLACE_BY_API, callback)
        }
    }

    fun loadChannels(completion: (List<u_2?>?, g_2?) -> Unit) {
        this.channelCollection?.let {
            // When X() is false the completion is never called, unlike loadMessages, which reports
            // false.
            if (it.X()) {
                it.Y { channels, e -> completion(channels, e) }
            }
        }
    }

    fun loadMessages(completion: (List<e_2>?, g_2?, Boolean) -> Unit) {

        this.messageCollection?.let {
            if (it.E0()) {

                it.Z0 { messages, e ->
                    completion(
                        messages,
                        e,
                        true
                    )
                }
            } else {
                // A false flag tells the caller there is nothing more to load.
                completion(null, null, false)
            }
        }
    }
}
