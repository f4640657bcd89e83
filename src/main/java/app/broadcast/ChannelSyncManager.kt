/*
 * Declares the sync operations ChannelRepository relies on: starting sync, checking per-order
 * progress and completion, and the synced URLs and oldest sort data that limit which cached
 * channels it returns.
 */
package app.broadcast

import app.sync.ChannelSync
import groupchannel.ChannelSortOrder
import groupchannel.GroupChannelListQuery

/**
 * ChannelSync Manager
 */
internal interface ChannelSyncManager {

    fun startSync()
    fun stopSync()
    fun getOldestSortData(order: ChannelSortOrder): GroupChannelSortData?
    fun getSyncedChannelUrls(order: ChannelSortOrder): Set<String>
    fun isSyncRunning(order: ChannelSortOrder): Boolean
    fun isSyncCompleted(): Boolean
    fun createChannelSync(query: GroupChannelListQuery): ChannelSync
    fun invalidateOrder(order: ChannelSortOrder, addedOrUpdatedChannelUrls: List<String>?, deletedChannelUrls: List<String>?)
}
