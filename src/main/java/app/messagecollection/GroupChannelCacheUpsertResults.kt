/*
 * Gathers the group channels added, updated and deleted by one cache upsert, together with a
 * GroupChannelContext built from the event source and detail. hasChanges is true when any of the
 * three lists is non-empty, and more deleted channels can be merged in later without duplicates.
 */
package app.messagecollection

import app.messagecollection.CollectionEventDetail as CollectionEvent
import app.groupchannel.GroupChannel

internal class GroupChannelCacheUpsertResults(
    source: CollectionEventSource,
    eventDetail: CollectionEvent,
    val addedChannels: List<GroupChannel> = emptyList(),
    var updatedChannels: List<GroupChannel> = emptyList(),
    var deletedChannels: List<GroupChannel> = emptyList()
) {
    val groupChannelContext = GroupChannelContext(source, eventDetail)

    /**
     * Appends the new channels, then removes duplicates by equals and keeps the first occurrence;
     * for example, [A, B] plus [B, C] gives [A, B, C].
     */
    fun addDeletedChannels(deletedChannels: List<GroupChannel>) {
        this.deletedChannels =
            (this.deletedChannels + deletedChannels).distinct()
    }

    val hasChanges: Boolean
        get() = addedChannels.isNotEmpty() || updatedChannels.isNotEmpty() || deletedChannels.isNotEmpty()

    override fun toString(): String = "GroupChannelCacheUpsertResults(" +
        "addedChannels=${addedChannels.map { it.name to it.url }}, " +
        "updatedChannels=${updatedChannels.map { it.name to it.url }}, " +
        "deletedChannels=${deletedChannels.map { it.name to it.url }}" +
        ")"
}
