package app.message.send

import app.message.BaseMessage

/** The keys a message queue sorts and finds messages by. */
internal val BaseMessage.timestamp: Long get() = createdAt

internal val BaseMessage.id: Long get() = messageId
