/*
 * One ChannelSync page: upserted channel URLs, next token, and hasNext.
 */
package app.sync

internal data class ChannelSyncResult(
    val urlList: List<String>,
    val token: String,
    val hasNext: Boolean
)
