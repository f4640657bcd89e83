/*
 * Holds the settings of a group channel list query. toMap turns them into a JSON object, and
 * fromMap rebuilds them from one by reading the same keys. Constructor parameters cover sorting,
 * include flags and channel filters. Member, search, query-type, metadata and creation-time
 * settings are assigned after construction, and copy and fromMap both do this in an also block.
 * The single memberNicknames list feeds every member filter, and filterMode decides which derived
 * getter exposes it. Metadata exact values and prefix are set only by fromMap and copy, so an
 * instance holds at most one of them.
 */
package app.config

import app.concurrency.getBooleanOrDefault
import app.concurrency.getIntOrDefault
import app.concurrency.getLongOrNull
import app.concurrency.getStringListOrDefault
import app.concurrency.getStringListOrNull
import app.concurrency.getStringOrNull
import app.concurrency.putValue
import app.groupchannel.ChannelTypeFilter
import groupchannel.ChannelSortOrder
import groupchannel.GroupChannelListQuery.MembersFilter
import groupchannel.HiddenChannelFilter
import groupchannel.MemberStateFilter
import groupchannel.PublicChannelFilter
import groupchannel.QueryType
import groupchannel.SearchField
import groupchannel.UnreadChannelFilter
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The constructor defaults match the fallbacks fromMap uses for limit and the include flags: limit
 * 20, empty channels left out, and frozen channels and metadata included.
 */
class ChannelListQueryParams(
    var order: ChannelSortOrder = ChannelSortOrder.LATEST_LAST_MESSAGE,
    var includeEmpty: Boolean = false,
    var includeFrozen: Boolean = true,
    var includeMetadata: Boolean = true,
    var superChannelFilter: ChannelTypeFilter = ChannelTypeFilter.ALL,
    var publicChannelFilter: PublicChannelFilter = PublicChannelFilter.ALL,
    var unreadChannelFilter: UnreadChannelFilter = UnreadChannelFilter.ALL,
    var hiddenChannelFilter: HiddenChannelFilter = HiddenChannelFilter.UNHIDDEN,
    var myMemberStateFilter: MemberStateFilter = MemberStateFilter.ALL,
    var metaDataOrderKey: String? = null,
    var customTypeStartsWith: String? = null,
    var channelUrls: List<String>? = null,
    var nameContains: String? = null,
    var customTypes: List<String>? = null,
    var limit: Int = 20,
) {
    //<editor-fold desc="Data members">
    //member
    var memberNicknames: List<String>? = null

    /**
     * The three nickname getters return only the first entry of memberNicknames, and only when
     * filterMode matches their mode. For example, with MEMBERS_NICKNAME_CONTAINS and ["ann",
     * "bo"], memberNicknameContains is "ann" while the other four getters are null. An empty list
     * also gives null.
     */
    val memberNicknameContains: String?
        get() =
            if (filterMode == MembersFilter.MEMBERS_NICKNAME_CONTAINS) {
                memberNicknames?.let { it.firstOrNull() }
            } else null

    val memberNicknameExactMatch: String?
        get() =
            if (filterMode == MembersFilter.MEMBERS_NICKNAME_EXACT_MATCH) {
                memberNicknames?.let { it.firstOrNull() }
            } else null

    val memberNicknameStartsWith: String?
        get() =
            if (filterMode == MembersFilter.MEMBERS_NICKNAME_STARTS_WITH) {
                memberNicknames?.let { it.firstOrNull() }
            } else null

    /**
     * The id getters read the same memberNicknames list but return a fresh copy of the whole list,
     * so callers cannot change the stored list through them. With MEMBERS_ID_INCLUDE_IN and ["u1",
     * "u2"], memberIdsIncludeIn is ["u1", "u2"].
     */
    val memberIdsExactlyIn: List<String>?
        get() =
            if (filterMode == MembersFilter.MEMBERS_ID_EXACTLY_IN) {
                memberNicknames?.let { it.toList() }
            } else null

    val memberIdsIncludeIn: List<String>?
        get() =
            if (filterMode == MembersFilter.MEMBERS_ID_INCLUDE_IN) {
                memberNicknames?.let { it.toList() }
            } else null

    /**
     * ALL matches none of the five getters above, so by default they all return null whatever
     * memberNicknames holds.
     */
    var filterMode: MembersFilter = MembersFilter.ALL

    // search
    var searchQuery: String? = null
        /**
         * Because of the private setters here and below, the search, query-type and metadata
         * fields are filled only by fromMap or carried over by copy.
         */
        private set
    /**
     * Values pass through toList() both when set and when read.
     */
    var searchFields: List<SearchField>? = null
        get() = field?.let { it.toList() }
        private set(value) {
            field = value?.let { it.toList() }
        }

    // query
    var queryType: QueryType = QueryType.AND
        private set

    // metadata
    var metadataKey: String? = null
        private set
    /**
     * Like searchFields, values pass through toList() on write and read.
     */
    var metadataValues: List<String>? = null
        get() = field?.let { it.toList() }
        private set(value) {
            field = value?.let { it.toList() }
        }
    /**
     * toMap uses this only when metadataValues is null or empty.
     */
    var metadataValueStartsWith: String? = null
        private set

    // misc
    var includeChatNotification: Boolean = false
    /**
     * toMap writes these as created_before and created_after, and fromMap reads them back with
     * getLongOrNull.
     */
    var createdBefore: Long? = null
    var createdAfter: Long? = null
    //</editor-fold desc="Data members">

    // The include flags and the member-state filter as the channel query reads them.
    val isIncludeEmpty: Boolean
        get() = includeEmpty
    val isIncludeFrozen: Boolean
        get() = includeFrozen
    val isIncludeMetadata: Boolean
        get() = includeMetadata
    val isIncludeChatNotification: Boolean
        get() = includeChatNotification
    val memberStateFilter: MemberStateFilter
        get() = myMemberStateFilter

    /**
     * Builds a new JsonObject on each call. Limit, flags and the enum filters go through
     * addProperty, with enums written as their value strings, while nullable fields go through
     * putValue. The keys are the ones fromMap reads, so the result can be passed back to fromMap.
     */
    fun toMap(): JsonElement {
        val json = JsonObject()
        json.addProperty("limit", limit)
        json.addProperty("include_empty", includeEmpty)
        json.addProperty("include_frozen", includeFrozen)
        json.addProperty("include_metadata", includeMetadata)
        json.addProperty("include_chat_notification", includeChatNotification)
        json.addProperty("order", order.value)
        json.putValue("meta_data_order_key", metaDataOrderKey)
        json.addProperty("filter_mode", filterMode.value)
        json.addProperty("query_type", queryType.value)
        json.putValue("filter", memberNicknames)
        json.putValue("search_query", searchQuery)
        // Search fields are written as their value strings, the same strings fromMap hands to
        // SearchField.fromValue.
        json.putValue("search_fields", searchFields?.map { it.value })
        json.putValue("custom_type_starts_with", customTypeStartsWith)
        json.addProperty("member_state", myMemberStateFilter.value)
        json.putValue("channel_urls", channelUrls)
        json.putValue("name_contains", nameContains)
        json.putValue("custom_types", customTypes)
        json.addProperty("super_channel_filter", superChannelFilter.value)
        json.addProperty("public_channel_filter", publicChannelFilter.value)
        json.addProperty("unread_channel_filter", unreadChannelFilter.value)
        json.addProperty("hidden_channel_filter", hiddenChannelFilter.value)
        // This follows fromMap's rule: exact values are written when present, otherwise the
        // prefix. For example, with metadataKey "color", empty metadataValues and prefix "re",
        // only metadata_key and metadata_value_startswith are written. A key with neither value
        // nor prefix is left out entirely.
        if (metadataKey != null && !metadataValues.isNullOrEmpty()) {
            json.addProperty("metadata_key", metadataKey)
            json.putValue("metadata_values", metadataValues)
        } else if (metadataKey != null && !metadataValueStartsWith.isNullOrEmpty()) {
            json.addProperty("metadata_value_startswith", metadataValueStartsWith)
            json.addProperty("metadata_key", metadataKey)
        }
        json.putValue("created_before", createdBefore)
        json.putValue("created_after", createdAfter)
        return json
    }

    /**
     * Fields that are not parameters (filter mode, member list, query type, search and metadata)
     * always come from this instance. Every list is copied through toList, with searchFields and
     * metadataValues copied by their getters and setters. As a result, the copy and the original
     * share no list.
     */
    fun copy(
        order: ChannelSortOrder = this.order,
        includeEmpty: Boolean = this.includeEmpty,
        includeFrozen: Boolean = this.includeFrozen,
        includeMetadata: Boolean = this.includeMetadata,
        superChannelFilter: ChannelTypeFilter = this.superChannelFilter,
        publicChannelFilter: PublicChannelFilter = this.publicChannelFilter,
        unreadChannelFilter: UnreadChannelFilter = this.unreadChannelFilter,
        hiddenChannelFilter: HiddenChannelFilter = this.hiddenChannelFilter,
        memberStateFilter: MemberStateFilter = this.myMemberStateFilter,
        metaDataOrderKey: String? = this.metaDataOrderKey,
        customTypeStartsWith: String? = this.customTypeStartsWith,
        channelUrls: List<String>? = this.channelUrls,
        nameContains: String? = this.nameContains,
        customTypes: List<String>? = this.customTypes,
        limit: Int = this.limit,
        includeChatNotification: Boolean = this.includeChatNotification,
        createdBefore: Long? = this.createdBefore,
        createdAfter: Long? = this.createdAfter,
    ): ChannelListQueryParams {
        return ChannelListQueryParams(
            order = order,
            includeEmpty = includeEmpty,
            includeFrozen = includeFrozen,
            includeMetadata = includeMetadata,
            superChannelFilter = superChannelFilter,
            publicChannelFilter = publicChannelFilter,
            unreadChannelFilter = unreadChannelFilter,
            hiddenChannelFilter = hiddenChannelFilter,
            myMemberStateFilter = memberStateFilter,
            metaDataOrderKey = metaDataOrderKey,
            customTypeStartsWith = customTypeStartsWith,
            channelUrls = channelUrls?.let { it.toList() },
            nameContains = nameContains,
            customTypes = customTypes?.let { it.toList() },
            limit = limit
        ).also {
            it.filterMode = this.filterMode
            it.memberNicknames = this.memberNicknames?.let { it.toList() }
            it.queryType = this.queryType
            it.searchQuery = this.searchQuery
            it.searchFields = this.searchFields
            it.metadataKey = this.metadataKey
            it.metadataValueStartsWith = this.metadataValueStartsWith
            it.metadataValues = this.metadataValues
            // These three take the parameters, which default to this instance's values, whereas
            // the lines above always read from this.
            it.includeChatNotification = includeChatNotification
            it.createdBefore = createdBefore
            it.createdAfter = createdAfter
        }
    }

    companion object {
        fun fromJson(obj: JsonObject): ChannelListQueryParams = fromMap(obj)

        /**
         * Reads each key with a default or a null fallback. A missing limit or include flag gets
         * the same value as the constructor default.
         */
        fun fromMap(obj: JsonObject): ChannelListQueryParams {
            // boolean settings
            val limit: Int = obj.getIntOrDefault("limit", 20)
            val includeEmpty: Boolean = obj.getBooleanOrDefault("include_empty", false)
            val includeFrozen: Boolean = obj.getBooleanOrDefault("include_frozen", true)
            val includeMetadata: Boolean = obj.getBooleanOrDefault("include_metadata", true)
            val includeChatNotification: Boolean =
                obj.getBooleanOrDefault("include_chat_notification", false)

            // object settings
            val order = ChannelSortOrder.fromValue(obj.getStringOrNull("order"))
            val metaDataOrderKey: String? = obj.getStringOrNull("meta_data_order_key")
            // Each enum field passes the raw string, which may be null, to that type's fromValue.
            val filterMode = MembersFilter.fromValue(obj.getStringOrNull("filter_mode"))
            val queryType = QueryType.fromValue(obj.getStringOrNull("query_type"))
            // The "filter" array becomes memberNicknames, and filterMode then decides which member
            // getter exposes it.
            val memberNicknames: List<String>? = obj.getStringListOrNull("filter")
            val customTypeStartsWith: String? =
                obj.getStringOrNull("custom_type_starts_with")
            val memberStateFilter = MemberStateFilter.fromValue(obj.getStringOrNull("member_state"))
            val channelUrls: List<String>? = obj.getStringListOrNull("channel_urls")
            val nameContains: String? = obj.getStringOrNull("name_contains")
            val searchQuery: String? = obj.getStringOrNull("search_query")
            // A missing key gives an empty list, and entries for which SearchField.fromValue
            // returns null are dropped. So after fromMap, searchFields is a list and never null.
            val searchFields: List<SearchField>? = obj.getStringListOrDefault("search_fields",
                emptyList()).mapNotNullTo(ArrayList()) { SearchField.fromValue(value = it) }
            val customTypes: List<String>? = obj.getStringListOrNull("custom_types")
            val superChannelFilter = ChannelTypeFilter.fromValue(
                obj.getStringOrNull("super_channel_filter")
            )
            val publicChannelFilter = PublicChannelFilter.fromValue(
                obj.getStringOrNull("public_channel_filter")
            )
            val unreadChannelFilter = UnreadChannelFilter.fromValue(
                obj.getStringOrNull("unread_channel_filter")
            )
            val hiddenChannelFilter = HiddenChannelFilter.fromValue(
                obj.getStringOrNull("hidden_channel_filter")
            )
            var metadataKey: String? = obj.getStringOrNull("metadata_key")
            var metadataValues: List<String>?
            var metadataValueStartsWith: String?
            // exact values win over the prefix; without either the key is dropped too
            if (metadataKey != null) {
                // For example, with key "color": values ["red"] plus prefix "re" keeps only
                // ["red"]; values [] plus prefix "re" keeps only "re"; and neither clears the key
                // as well.
                metadataValues = obj.getStringListOrNull("metadata_values")
                    ?.let { it.toList() }
                metadataValueStartsWith = obj.getStringOrNull("metadata_value_startswith")
                if (!metadataValues.isNullOrEmpty()) {
                    metadataValueStartsWith = null
                } else if (!metadataValueStartsWith.isNullOrEmpty()) {
                    metadataValues = null
                } else {
                    metadataKey = null
                    metadataValueStartsWith = null
                    metadataValues = null
                }
            } else {
                // Without a key, any values or prefix in the object are ignored.
                metadataValues = null
                metadataValueStartsWith = null
            }
            val createdBefore: Long? = obj.getLongOrNull("created_before")
            val createdAfter: Long? = obj.getLongOrNull("created_after")

            return ChannelListQueryParams(
                order = order,
                includeEmpty = includeEmpty,
                includeFrozen = includeFrozen,
                includeMetadata = includeMetadata,
                superChannelFilter = superChannelFilter,
                publicChannelFilter = publicChannelFilter,
                unreadChannelFilter = unreadChannelFilter,
                hiddenChannelFilter = hiddenChannelFilter,
                myMemberStateFilter = memberStateFilter,
                metaDataOrderKey = metaDataOrderKey,
                customTypeStartsWith = customTypeStartsWith,
                channelUrls = channelUrls,
                nameContains = nameContains,
                customTypes = customTypes,
                limit = limit
            ).also {
                // Assigning here works despite the private setters because the code is inside the
                // class. memberNicknames is stored exactly as getStringListOrNull returned it.
                it.filterMode = filterMode
                it.memberNicknames = memberNicknames
                it.queryType = queryType
                it.searchQuery = searchQuery
                it.searchFields = searchFields
                it.metadataKey = metadataKey
                it.metadataValueStartsWith = metadataValueStartsWith
                it.metadataValues = metadataValues
                it.includeChatNotification = includeChatNotification
                it.createdBefore = createdBefore
                it.createdAfter = createdAfter
            }
        }
    }
}
