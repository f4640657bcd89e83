/*
 * Maps each channel sort order to string keys for three kinds of stored sync state: changelogs
 * tokens, synced tokens and synced channel URL lists. Only LATEST_LAST_MESSAGE and
 * CHANNEL_NAME_ALPHABETICAL get keys of their own. Every other order, CHRONOLOGICAL included,
 * falls back to the chronological key, so such orders read and write the same state.
 */
package app.broadcast

import groupchannel.ChannelSortOrder

internal fun changelogsTokenKey(order: ChannelSortOrder): String = order.changelogsSyncTokenKey

internal fun getSyncedChannelUrlsKey(order: ChannelSortOrder): String = order.getSyncedChannelUrlsKeyByOrder

private val ChannelSortOrder.changelogsSyncTokenKey: String
    get() = when (this) {
        ChannelSortOrder.LATEST_LAST_MESSAGE ->
            "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_LASTMESSAGE"
        ChannelSortOrder.CHANNEL_NAME_ALPHABETICAL ->
            "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_ALPHABETICAL"
        else -> "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_CHRONOLOGICAL"
    }

internal val ChannelSortOrder.syncedTokenKey: String get() = when (this) {
    ChannelSortOrder.LATEST_LAST_MESSAGE -> "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_LASTMESSAGE"
    ChannelSortOrder.CHANNEL_NAME_ALPHABETICAL -> "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_ALPHABETICAL"
    else -> "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_CHRONOLOGICAL"
}

private val ChannelSortOrder.getSyncedChannelUrlsKeyByOrder: String get() = when (this) {
    ChannelSortOrder.LATEST_LAST_MESSAGE -> "KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE"
    ChannelSortOrder.CHANNEL_NAME_ALPHABETICAL -> "KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL"
    else -> "KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL"
}
