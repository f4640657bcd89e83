/*
 * Changelog options, filled from a channel list query's params by create.
 */
package app.config

import groupchannel.GroupChannelListQuery

/** What channel changelogs include: custom types, empty, frozen and chat-notification channels. */
class ChangeLogParams {
    var customTypes: List<String>? = null
    var includeEmpty: Boolean = false
    /**
     * Frozen channels are included by default, unlike empty and chat-notification channels.
     */
    var includeFrozen: Boolean = true
    var includeChatNotification: Boolean = false
    /**
     * create does not set this, so it stays false.
     */
    var isEnabled: Boolean = false

    override fun toString(): String =
        "ChangeLogParams(customTypes=$customTypes, includeEmpty=$includeEmpty, includeFrozen=$includeFrozen, includeChatNotification=$includeChatNotification)"

    companion object {
        /** The changelog settings of a channel list query. */
        fun create(query: GroupChannelListQuery): ChangeLogParams = ChangeLogParams().apply {
            // Copied, so later changes to the query's custom types do not reach these params.
            customTypes = query.params.customTypes?.toList()
            includeEmpty = query.params.includeEmpty
            includeFrozen = query.params.includeFrozen
            includeChatNotification = query.params.includeChatNotification
        }
    }
}
