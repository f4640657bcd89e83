/*
 * Function object that sends a payloadless CHANNEL_CHANGELOG event, tagged with the stored
 * channel's url, to the collection given at construction. The collection passed to invoke is not
 * used.
 */
package app.messagecollection

import app.groupchannel.GroupChannel

internal class ChannelChangelogNotifier(
    private val collection: BaseMessageCollection<*>,
    private val channel: GroupChannel
) : (BaseMessageCollection<*>) -> Unit {

    override fun invoke(it: BaseMessageCollection<*>) {
        dispatch(it)
    }

    fun dispatch(it: BaseMessageCollection<*>) {
        collection.notifyChannelEvent(
            CollectionEventSource.CHANNEL_CHANGELOG,
            CollectionEventDetail.PayloadlessEvent,
            channel.url
        )
    }
}
