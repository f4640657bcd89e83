package app.notification

import app.broadcast.ChannelManager
import app.queue.RequestQueue
import app.sdk.AppContext

/**
 * What the polls of received messages are built with (Poll.fromJson): the context, the request
 * queue and the channel manager that poll events go through.
 */
internal class NotificationManager(
    val context: AppContext,
    val requestQueue: RequestQueue,
    val channelManager: ChannelManager
)
