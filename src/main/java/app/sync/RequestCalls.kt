package app.sync

import app.message.request.MyGroupChannelChangeLogsRequest
import app.query.MyGroupChannelListParams

// The setter form in which the syncs mark their requests as asked for by the app.

internal fun MyGroupChannelChangeLogsRequest.setExplicitRequest(explicit: Boolean) {
    explicitRequest = explicit
}

internal fun MyGroupChannelListParams.setExplicitRequest(explicit: Boolean) {
    explicitRequest = explicit
}

/** Saves the channel, whose message chunk has just changed, to memory and the database. */
internal fun app.broadcast.ChannelManager.updateGroupChannelEntries(channel: app.groupchannel.BaseChannel) {
    upsertChannel(channel)
}

internal fun app.broadcast.ChannelManager.runGroupChannelEntryAction(channel: app.groupchannel.BaseChannel) {
    upsertChannel(channel)
}
