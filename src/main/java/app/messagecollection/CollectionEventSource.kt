/*
 * Names each source that can change a message collection and uses isFromEvent to flag whether the
 * change arrived as an event; BaseMessageContext reads this flag as fromEvent and uses the name as
 * its default trace name.
 */
package app.messagecollection

enum class CollectionEventSource(val isFromEvent: Boolean) {
    // message collection initialization status
    // 이 enum 은 초기화할때, fill 할때, changelog 를 가져올때 status 변화에 등장함.
    MESSAGE_CHANGELOG(false),
    MESSAGE_FILL(false),
    CHANNEL_REFRESH(false),
    CHANNEL_CHANGELOG(false),
    POLL_CHANGELOG(false),

    // Channel Event
    EVENT_MESSAGE_SENT(true),
    EVENT_MESSAGE_RECEIVED(true),
    EVENT_MESSAGE_UPDATED(true),
    EVENT_MESSAGE_DELETED(true),

    // Local Event
    LOCAL_MESSAGE_PENDING_CREATED(false),
    LOCAL_MESSAGE_FAILED(false),
    LOCAL_MESSAGE_CANCELED(false),
    LOCAL_MESSAGE_RESEND_STARTED(false),

    // Event
    EVENT_REACTION_UPDATED(true),
    EVENT_THREAD_INFO_UPDATED(true),
    EVENT_POLL_UPDATED(true),
    EVENT_POLL_VOTED(true),
    EVENT_MENTION(true),

    // ChannelEventHandler Groups
    EVENT_CHANNEL_CHANGED(true),
    EVENT_CHANNEL_MEMBER_COUNT_CHANGED(true),
    EVENT_CHANNEL_FROZEN(true),
    EVENT_CHANNEL_UNFROZEN(true),
    EVENT_CHANNEL_HIDDEN(true),
    EVENT_CHANNEL_DELETED(true),

    // Metadata/Metacounter
    EVENT_CHANNEL_METADATA_CREATED(true),
    EVENT_CHANNEL_METADATA_UPDATED(true),
    EVENT_CHANNEL_METADATA_DELETED(true),
    EVENT_CHANNEL_METACOUNTER_CREATED(true),
    EVENT_CHANNEL_METACOUNTER_UPDATED(true),
    EVENT_CHANNEL_METACOUNTER_DELETED(true),

    // Operator
    EVENT_OPERATOR_UPDATED(true),

    // Typing
    EVENT_TYPING_STATUS_UPDATED(true),

    // DELIVERY & READ receipts
    EVENT_DELIVERY_STATUS_UPDATED(true),
    EVENT_READ_STATUS_UPDATED(true),

    // User events
    EVENT_USER_RECEIVED_INVITATION(true),
    EVENT_USER_DECLINED_INVITATION(true),
    EVENT_USER_JOINED(true),
    EVENT_USER_MUTED(true),
    EVENT_USER_UNMUTED(true),
    EVENT_USER_LEFT(true),
    EVENT_USER_BANNED(true),
    EVENT_USER_UNBANNED(true),

    // Pinned message
    EVENT_PINNED_MESSAGE_UPDATED(true),

    // Notification message
    EVENT_NOTIFICATION_MESSAGE_STATUS_UPDATED(false),
    EVENT_MESSAGE_FEEDBACK_UPDATED(false),
}
