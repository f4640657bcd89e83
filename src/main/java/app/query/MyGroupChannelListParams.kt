/*
 * Describes the request that lists the current user's group channels as a per-user URL,
 * single-value query parameters and multi-value filters. The constructor captures every option,
 * while params and repeatedParams are getters that build a new map on each read, so a change to
 * explicitRequest shows up on the next params read. Optional inputs are left out rather than sent
 * empty, and some options only apply alongside another: metadata values need a metadata key, user
 * ids need a members mode other than ALL, and the metadata order key needs the metadata order.
 */
package app.query

import app.api.SyncMode
import app.concurrency.putIf
import app.concurrency.putIfNotNull
import app.concurrency.encodeUrl
import app.endpoint.ApiEndpoint
import app.groupchannel.ChannelTypeFilter
import app.request.ApiRequest
import app.user.CurrentUser
import groupchannel.GroupChannelListQuery
import groupchannel.HiddenChannelFilter
import groupchannel.MemberStateFilter
import groupchannel.PublicChannelFilter
import groupchannel.SearchField
import groupchannel.UnreadChannelFilter
import groupchannel.QueryType

/**
 * Every filter is fixed at construction; only explicitRequest can change afterwards.
 */
internal class MyGroupChannelListParams(
        private val token: String,
        private val limit: Int,
        private val showEmpty: Boolean,
        private val showFrozen: Boolean,
        private val order: String,
        private val metadataOrderKey: String?,
        private val mode: GroupChannelListQuery.MembersFilter,
        private val userIds: List<String>?,
        private val queryType: QueryType,
        private val searchQuery: String?,
        private val searchFields: List<SearchField>?,
        private val customTypeStartsWith: String?,
        private val myMemberStateFilter: MemberStateFilter,
        private val channelUrls: List<String>?,
        private val nameContains: String?,
        private val customTypes: List<String>?,
        private val showMetadata: Boolean,
        private val superChannelFilter: ChannelTypeFilter,
        private val publicChannelFilter: PublicChannelFilter,
        private val unreadChannelFilter: UnreadChannelFilter,
        private val hiddenChannelFilter: HiddenChannelFilter,
        private val metadataKey: String?,
        private val metadataValues: List<String>?,
        private val metadataValueStartsWith: String?,
        private val includeChatNotification: Boolean,
        private val createdBefore: Long?,
        private val createdAfter: Long?,
        private val includeLeftChannel: Boolean?,
        override val user: CurrentUser?,
        override val okHttpType: SyncMode = SyncMode.DEFAULT
) : ApiRequest {

    /**
     * Only Internal Use.
     */
    internal var explicitRequest = true

    /**
     * Computed once at construction from the URL-encoded user id, so a later change to the user is
     * not reflected here.
     */
    override val url: String =
            ApiEndpoint.USERS_USERID_MYGROUPCHANNELS.publicUrl().format(
                    user?.userId.encodeUrl())

    override val repeatedParams: Map<String, Collection<String>>
        get() {
            val filters = mutableMapOf<String, Collection<String>>()

            // The mode's value becomes the parameter name, so MEMBERS_ID_INCLUDE_IN with ids
            // ["a","b"] puts ["a","b"] under that mode's name; with ALL the ids are ignored.
            if (mode != GroupChannelListQuery.MembersFilter.ALL) {
                if (!userIds.isNullOrEmpty()) {
                    filters[mode.value] = userIds
                }
            }

            // Null and empty lists are both skipped, so no empty filter is ever sent.
            if (!channelUrls.isNullOrEmpty()) {
                filters[Param.CHANNEL_URLS] = channelUrls
            }

            if (!customTypes.isNullOrEmpty()) {
                filters[Param.CUSTOM_TYPES] = customTypes
            }

            // Metadata values are ignored unless a metadata key is also set.
            if (metadataKey != null &&
                    !metadataValues.isNullOrEmpty()) {
                filters[Param.METADATA_VALUES] = metadataValues
            }

            return filters
        }

    override val params: Map<String, String>
        get() {
            val params = mutableMapOf<String, String>()
            // These parameters are sent on every request regardless of the options.
            params[Param.TOKEN] = token
            params[Param.LIMIT] = limit.toString()
            params[Param.SHOW_READ_RECEIPT] = "true"
            params[Param.SHOW_DELIVERY_RECEIPT] = "true"
            params[Param.SHOW_MEMBER] = "true"
            params[Param.SHOW_EMPTY] = showEmpty.toString()
            params[Param.SHOW_FROZEN] = showFrozen.toString()
            params[Param.SHOW_METADATA] = showMetadata.toString()
            params[Param.INCLUDE_CHAT_NOTIFICATION] = includeChatNotification.toString()
            params[Param.DISTINCT_MODE] = "all"
            params[Param.ORDER] = order
            // The order key is dropped for any other order, for example when order is
            // "chronological".
            if (order == "metadata_value_alphabetical") {
                params.putIfNotNull(Param.METADATA_ORDER_KEY, metadataOrderKey)
            }
            params.putIfNotNull(Param.CUSTOM_TYPE_STARTS_WITH, customTypeStartsWith)
            params[Param.MEMBER_STATE_FILTER] = myMemberStateFilter.value
            params.putIfNotNull(Param.NAME_CONTAINS, nameContains)

            // The AND/OR choice only matters for the include-in members mode and is omitted
            // otherwise.
            if (mode == GroupChannelListQuery.MembersFilter.MEMBERS_ID_INCLUDE_IN) {
                params[Param.QUERY_TYPE] = when (queryType) {
                    QueryType.AND -> "AND"
                    QueryType.OR -> "OR"
                }
            }

            params.putIfNotNull(Param.SEARCH_QUERY, searchQuery)

            // Output order follows these checks rather than the list, so [MEMBER_NICKNAME,
            // CHANNEL_NAME] gives "channel_name,member_nickname" and duplicates collapse; if
            // neither field is present the list is empty and putIf leaves the parameter out.
            if (searchFields != null) {
                val fields = mutableListOf<String>()
                if (searchFields.contains(SearchField.CHANNEL_NAME)) {
                    fields.add("channel_name")
                }
                if (searchFields.contains(SearchField.MEMBER_NICKNAME)) {
                    fields.add("member_nickname")
                }

                params.putIf(Param.SEARCH_FIELDS, fields.joinToString(",")) {
                    fields.isNotEmpty()
                }
            }

            // Each filter value may be null, in which case that parameter is omitted.
            params.putIfNotNull(Param.SUPER_MODE, superChannelFilter.value)
            params.putIfNotNull(Param.PUBLIC_MODE, publicChannelFilter.value)
            params.putIfNotNull(Param.UNREAD_FILTER, unreadChannelFilter.value)
            params.putIfNotNull(Param.HIDDEN_MODE, hiddenChannelFilter.value)

            params.putIfNotNull(Param.METADATA_KEY, metadataKey)

            // Like the metadata values filter, the prefix needs a metadata key, and an empty
            // prefix is skipped.
            if (metadataKey != null &&
                    !metadataValueStartsWith.isNullOrEmpty()) {
                params[Param.METADATA_VALUE_STARTSWITH] = metadataValueStartsWith
            }

            // The flag is read each time params is built, so clearing explicitRequest before the
            // next read drops the parameter.
            params.putIf(Param.IS_EXPLICIT_REQUEST, "true") {
                explicitRequest
            }

            // Timestamps are sent as decimal strings; null leaves the bound out.
            params.putIfNotNull(Param.CREATED_BEFORE, createdBefore?.toString())
            params.putIfNotNull(Param.CREATED_AFTER, createdAfter?.toString())
            // Null omits the parameter, while false is sent explicitly as "false".
            params.putIfNotNull(Param.INCLUDE_LEFT_CHANNEL, includeLeftChannel?.toString())

            return params
        }

    /**
     * True for every sync mode except BACK_SYNC.
     */
    override val isNotBackSync: Boolean
        get() = okHttpType != SyncMode.BACK_SYNC

    /**
     * Wire names of the query parameters, shared by params and repeatedParams.
     */
    private object Param {
        const val TOKEN = "token"
        const val LIMIT = "limit"
        const val SHOW_READ_RECEIPT = "show_read_receipt"
        const val SHOW_DELIVERY_RECEIPT = "show_delivery_receipt"
        const val SHOW_MEMBER = "show_member"
        const val SHOW_EMPTY = "show_empty"
        const val SHOW_FROZEN = "show_frozen"
        const val SHOW_METADATA = "show_metadata"
        const val INCLUDE_CHAT_NOTIFICATION = "include_chat_notification"
        const val DISTINCT_MODE = "distinct_mode"
        const val ORDER = "order"
        const val METADATA_ORDER_KEY = "metadata_order_key"
        const val CUSTOM_TYPE_STARTS_WITH = "custom_type_startswith"
        const val MEMBER_STATE_FILTER = "member_state_filter"
        const val NAME_CONTAINS = "name_contains"
        const val QUERY_TYPE = "query_type"
        const val SEARCH_QUERY = "search_query"
        const val SEARCH_FIELDS = "search_fields"
        const val SUPER_MODE = "super_mode"
        const val PUBLIC_MODE = "public_mode"
        const val UNREAD_FILTER = "unread_filter"
        const val HIDDEN_MODE = "hidden_mode"
        const val METADATA_KEY = "metadata_key"
        const val CHANNEL_URLS = "channel_urls"
        const val CUSTOM_TYPES = "custom_types"
        const val METADATA_VALUES = "metadata_values"
        const val METADATA_VALUE_STARTSWITH = "metadata_value_startswith"
        const val IS_EXPLICIT_REQUEST = "is_explicit_request"
        const val CREATED_BEFORE = "created_before"
        const val CREATED_AFTER = "created_after"
        const val INCLUDE_LEFT_CHANNEL = "include_left_channel"
    }
}
