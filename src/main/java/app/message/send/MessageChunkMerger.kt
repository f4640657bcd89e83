/*
 * Returns anchor after merging incoming into it in place, or returns incoming when anchor is null.
 */
package app.message.send

internal fun merge(
    anchor: MessageChunk?,
    incoming: MessageChunk?,
): MessageChunk? {
    return if (anchor == null) incoming else anchor.apply {
        merge(incoming)
    }
}
