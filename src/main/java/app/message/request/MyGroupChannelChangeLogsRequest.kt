/*
 * Builds the query for change logs of the group channels the current user has joined. The URL is
 * fixed at construction from the encoded user id. params and repeatedParams are getters rebuilt on
 * each read, so setting explicitRequest after construction still changes the next read. The
 * member, read-receipt and delivery-receipt flags are always "true", while the empty, frozen and
 * chat-notification flags come from changeLogsParams.
 */
package app.message.request

import app.api.SyncMode
import app.concurrency.Either
import app.concurrency.encodeUrl
import app.concurrency.putIf
import app.concurrency.putIfNotNull
import app.config.ChangeLogParams
import app.endpoint.ApiEndpoint
import app.request.ApiRequest
import app.user.CurrentUser

/**
 * Change logs [ApiRequest] for GroupChannels the current user has joined
 *
 * OPEN API: GET /users/:user_id/mygroupchannels/changelogs
 */
internal class MyGroupChannelChangeLogsRequest(
    private val tokenOrTimestamp: Either<String, Long>,
    private val changeLogsParams: ChangeLogParams,
    override val user: CurrentUser?,
    override val okHttpType: SyncMode,
) : ApiRequest {
    /**
     * Defaults to true. Set it to false before params is read to leave is_explicit_request out.
     */
    var explicitRequest: Boolean = true

    override val url: String = ApiEndpoint.USERS_USERID_MYGROUPCHANNELS_CHANGELOGS.publicUrl().format(user?.userId.encodeUrl())

    override val isNotBackSync: Boolean = okHttpType != SyncMode.BACK_SYNC

    override val repeatedParams: Map<String, Collection<String>?>
        get() = hashMapOf<String, Collection<String>?>().apply {
            val customTypes = changeLogsParams.customTypes
            // custom_types is sent only for a non-null, non-empty list, so both null and empty add
            // nothing.
            if (customTypes != null) {
                putIf("custom_types", customTypes) {
                    customTypes.isNotEmpty()
                }
            }
        }

    override val params: Map<String, String>
        get() = hashMapOf<String, String>().apply {
            // The token (Success) and timestamp (Failure) exclusively pick the cursor: only one of
            // token or change_ts is sent.
            when (tokenOrTimestamp) {
                is Either.Success -> putIfNotNull("token", tokenOrTimestamp.value)
                is Either.Failure -> put("change_ts", tokenOrTimestamp.value.toString())
            }
            put("show_member", "true")
            put("show_read_receipt", "true")
            put("show_delivery_receipt", "true")
            put("show_empty", changeLogsParams.includeEmpty.toString())
            put("show_frozen", changeLogsParams.includeFrozen.toString())
            put("include_chat_notification", changeLogsParams.includeChatNotification.toString())
            putIf("is_explicit_request", "true") {
                explicitRequest
            }
        }
}
