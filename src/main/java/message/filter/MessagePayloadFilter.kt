/*
 * Flags that choose which extra parts of a message payload to include, all off by default.
 */
package message.filter

data class MessagePayloadFilter(
    var includeMetaArray: Boolean = false,
    var includeReactions: Boolean = false,
    var includeParentMessageInfo: Boolean = false,
    var includeThreadInfo: Boolean = false
) {
    /**
     * Only Boolean fields are copied, so changing the copy never affects the original.
     */
    fun duplicate(): MessagePayloadFilter = copy()

    companion object {
        // Returns a filter with every flag switched on.
        fun createAll(): MessagePayloadFilter {
            return MessagePayloadFilter(
                includeMetaArray = true,
                includeReactions = true,
                includeParentMessageInfo = true,
                includeThreadInfo = true
            )
        }
    }
}
