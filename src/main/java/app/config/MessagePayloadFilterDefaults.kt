package app.config

import message.filter.MessagePayloadFilter

/**
 * The payload filter that the SDK's own loads start with: messages go into the local cache whole,
 * so every payload section is included.
 */
internal fun MessagePayloadFilter.Companion.createDefault(): MessagePayloadFilter = createAll()
