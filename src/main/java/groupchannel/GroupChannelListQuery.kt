/*
 * Holds one paged group-channel list request: the filter settings are copied from a
 * ChannelListQueryParams, and the paging position lives in token and hasNext. nextBlocking sends
 * the filters plus the current token through the request queue and waits for the reply. It then
 * stores the server's "next" cursor, builds or updates the channels through the cache manager,
 * notifies listeners and returns the group channels. matches applies the same filters locally to
 * one channel. toJson and the JSON constructor round-trip the params together with the paging
 * position, and copy keeps that position.
 */
package groupchannel

import app.broadcast.ChannelManager
import app.chat.ChatClient
import app.concurrency.Response
import app.concurrency.getBooleanOrDefault
import app.concurrency.getLongOrNull
import app.concurrency.getObjectListOrDefault
import app.concurrency.getObjectOrDefault
import app.concurrency.getStringOrDefault
import app.concurrency.hasThirteenDigits
import app.concurrency.putValue
import app.config.ChannelListQueryParams
import app.error.SendbirdException
import app.groupchannel.ChannelType
import app.groupchannel.ChannelTypeFilter
import app.groupchannel.GroupChannel
import app.groupchannel.HiddenState
import app.log.debug
import app.query.MyGroupChannelListParams
import app.sdk.AppContext
import app.state.Serializer
import app.user.MemberState
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.ExecutionException

/**
 * Each instance is stateful: successive nextBlocking calls advance token, so one query object
 * walks one listing from its first page onward.
 */
class GroupChannelListQuery internal constructor(
    private val context: AppContext,
    private val channelManager: ChannelManager,
    val params: ChannelListQueryParams
) {
    /**
     * The string values are the wire names of the member filter modes, and several matches
     * branches compare params.filterMode against these constants.
     */
    enum class MembersFilter(val value: String) {
        ALL("all"),
        MEMBERS_ID_INCLUDE_IN("members_include_in"),
        MEMBERS_ID_EXACTLY_IN("members_exactly_in"),
        MEMBERS_NICKNAME_CONTAINS("members_nickname_contains"),
        MEMBERS_NICKNAME_STARTS_WITH("members_nickname_startswith"),
        MEMBERS_NICKNAME_EXACT_MATCH("members_nickname");

        companion object {
            fun fromValue(value: String?): MembersFilter {
                // The comparison ignores case, and null or unknown text falls back to ALL; for
                // example "Members_Nickname" resolves to MEMBERS_NICKNAME_EXACT_MATCH and "foo"
                // resolves to ALL.
                return values().firstOrNull { it.value.equals(value, ignoreCase = true) } ?: ALL
            }
        }
    }

    /**
     * An empty token asks for the first page; after each successful page it holds the server's
     * "next" cursor.
     */
    var token: String = ""
    /**
     * Only an empty "next" in a response turns this false; nothing here turns it back to true
     * except restoring from JSON or copying.
     */
    var hasNext: Boolean = true

    /**
     * These filter values are read from params once, at construction, and every later call uses
     * the snapshot.
     */
    val limit: Int = params.limit
    val includeEmpty: Boolean = params.isIncludeEmpty
    val includeFrozen: Boolean = params.isIncludeFrozen
    val includeMetadata: Boolean = params.isIncludeMetadata
    val includeChatNotification: Boolean = params.isIncludeChatNotification
    val createdBefore: Long? = params.createdBefore
    val createdAfter: Long? = params.createdAfter
    val order: ChannelSortOrder = params.order
    val metaDataOrderKeyFilter: String? = params.metaDataOrderKey
    val userIdsIncludeFilterQueryType: QueryType = params.queryType
    val searchQuery: String? = params.searchQuery
    /**
     * The getter hands out a fresh copy on each access, so callers cannot change the stored list
     * through it; the other list getters below do the same.
     */
    val searchFields: List<SearchField>? = params.searchFields
        get() = field?.toList()
    val customTypeStartsWithFilter: String? = params.customTypeStartsWith
    val channelUrlsFilter: List<String>? = params.channelUrls
        get() = field?.toList()
    val channelNameContainsFilter = params.nameContains
    val customTypesFilter: List<String>? = params.customTypes
        get() = field?.toList()
    val superChannelFilter = params.superChannelFilter
    val publicChannelFilter = params.publicChannelFilter
    val unreadChannelFilter = params.unreadChannelFilter
    val hiddenChannelFilter = params.hiddenChannelFilter
    val myMemberStateFilter = params.memberStateFilter
    val metaDataKey: String? = params.metadataKey
    val metaDataValues: List<String>? = params.metadataValues
        get() = field?.toList()
    val metaDataValueStartsWith: String? = params.metadataValueStartsWith
    /**
     * These member filters are consulted only by matches and toString; nextBlocking sends
     * params.memberNicknames and params.filterMode instead.
     */
    private val nicknameContainsFilter = params.memberNicknameContains
    private val nicknameStartsWithFilter = params.memberNicknameStartsWith
    private val nicknameExactMatchFilter = params.memberNicknameExactMatch
    private val userIdsIncludeFilter = params.memberIdsIncludeIn
    private val userIdsExactFilter = params.memberIdsExactlyIn

    // Timestamps given in milliseconds (13 digits) are sent in seconds.
    val createdBeforeSeconds: Long?
        get() = createdBefore?.run { if (hasThirteenDigits()) this / 1000 else this }


    /**
     * The same conversion applies here: 1234567890123 becomes 1234567890, while a ten-digit value
     * passes through unchanged.
     */
    val createdAfterSeconds: Long?
        get() = createdAfter?.run { if (hasThirteenDigits()) this / 1000 else this }

    /**
     * Restores a GroupChannelListQuery from its JSON form, as written by [toJson].
     */
    internal constructor(context: AppContext, channelManager: ChannelManager, obj: JsonObject) : this(
        context,
        channelManager,
        ChannelListQueryParams.fromJson(obj.getObjectOrDefault("params", obj))
    ) {
        // Params come from the nested "params" object, or from the whole object when that key is
        // missing; a missing token restarts at the first page, and a missing has_next is treated
        // as more to load.
        this.token = obj.getStringOrDefault("token", "")
        this.hasNext = obj.getBooleanOrDefault("has_next", true)
    }

    /**
     * Every branch except else returns false, so the first failing check decides the result and
     * the branch order only chooses which debug line is logged. For example, a frozen channel with
     * no last message is reported as an empty-state mismatch.
     */
    internal fun matches(channel: GroupChannel) = when {
        // Feed channels never match, whatever filters are set.
        channel.isFeedChannel -> {
            debug("++ Channel is feed channel.")
            false
        }
        // Here a channel counts as empty when it has no last message.
        !includeEmpty && channel.lastMessage == null -> {
            debug("++ Channel's empty state doesn't match")
            false
        }
        !includeFrozen && channel.isFrozen -> {
            debug("++ Channel's frozen state doesn't match")
            false
        }
        !includeChatNotification && channel.isChatNotification -> {
            debug("++ Channel's chat notification state doesn't match")
            false
        }
        // Only the four listed channel-type filter values reject anything; any other value lets
        // every channel through these checks.
        superChannelFilter == ChannelTypeFilter.SUPER_CHANNEL_ONLY && !channel.isSuper -> {
            debug(
                "++ super channel filter isn't match. filter =${superChannelFilter}, current is NOT super channel"
            )
            false
        }
        superChannelFilter == ChannelTypeFilter.BROADCAST_CHANNEL_ONLY && !channel.isBroadcast -> {
            debug(
                "++ super channel filter isn't match. filter =${superChannelFilter}, current is NOT broadcast channel"
            )
            false
        }
        superChannelFilter == ChannelTypeFilter.EXCLUSIVE_CHANNEL_ONLY && !channel.isExclusive -> {
            debug(
                "++ super channel filter isn't match. filter =${superChannelFilter}, current is NOT exclusive channel"
            )
            false
        }
        superChannelFilter == ChannelTypeFilter.NONSUPER_CHANNEL_ONLY && channel.isSuper -> {
            debug(
                "++ super channel filter isn't match. filter =${superChannelFilter}, current is a super channel"
            )
            false
        }
        // A PUBLIC filter keeps only public channels, and a PRIVATE filter keeps only non-public
        // ones.
        publicChannelFilter == PublicChannelFilter.PUBLIC && !channel.isPublic -> {
            debug(
                "++ public channel filter isn't match. filter =${publicChannelFilter}, current is NOT a public channel"
            )
            false
        }
        publicChannelFilter == PublicChannelFilter.PRIVATE && channel.isPublic -> {
            debug(
                "++ public channel filter isn't match. filter =${publicChannelFilter}, current is a public channel"
            )
            false
        }
        // A public channel whose member state is NONE never matches, even when no filter asks
        // about membership.
        channel.isPublic && channel.myMemberState == MemberState.NONE -> {

            debug(
                "++ not a member of the public channel. channel is public, but my member state=${channel.myMemberState}"
            )

            false
        }
        // A null or empty URL list disables this check; the comparison with true is needed because
        // let yields a nullable Boolean.
        channelUrlsFilter?.let { urls -> urls.isNotEmpty() && !urls.contains(channel.url) } == true -> {
            debug("++ channel urls filter isn't match. ")
            false
        }
        // When a prefix is set, a channel whose customType is null fails, because the safe call
        // yields null rather than true.
        customTypeStartsWithFilter != null && channel.customType?.startsWith(
            customTypeStartsWithFilter
        ) != true -> {
            debug("++ custom type startsWith filter isn't match. ")
            false
        }
        // Equal created bounds reject every channel, even one whose createdAt equals that value.
        createdBefore != null && createdAfter != null && createdBefore == createdAfter -> {
            debug("++ created_before is equal to created_after")
            false
        }
        // Both created bounds are inclusive: a channel with createdAt equal to createdBefore or to
        // createdAfter is kept.
        createdBefore != null && channel.createdAt > createdBefore -> {
            debug("++ createdBefore($createdBefore) filter isn't match. (createdAt: ${channel.createdAt})")
            false
        }
        createdAfter != null && channel.createdAt < createdAfter -> {
            debug("++ createdAfter($createdAfter) filter isn't match. (createdAt: ${channel.createdAt})")
            false
        }
        // An empty list disables this check; a non-empty list rejects a channel whose customType
        // is null, since the list cannot contain null.
        customTypesFilter?.let { types -> types.isNotEmpty() && !types.contains(channel.customType) } == true -> {
            debug("++ custom types filter isn't match. ")
            false
        }
        // With AND, every listed id must appear among the members; with OR, at least one must. For
        // example, with filter [a, b] and members [a, c], AND rejects the channel and OR keeps it.
        // A null id list, or any other query type, passes.
        params.filterMode == MembersFilter.MEMBERS_ID_INCLUDE_IN && when (userIdsIncludeFilterQueryType) {
            QueryType.AND -> userIdsIncludeFilter?.let { userIds ->
                userIds.all { userId ->
                    channel.members.map { it.userId }.contains(userId)
                }.not()
            } ?: false
            QueryType.OR -> userIdsIncludeFilter?.let { userIds ->
                userIds.any { userId ->
                    channel.members.map { it.userId }.contains(userId)
                }.not()
            } ?: false
            else -> false
        } -> {
            debug("++ user ids include filter isn't match. query type : $userIdsIncludeFilterQueryType, userIdsIncludeFilter =$userIdsIncludeFilter")
            false
        }
        // Sorting makes the order irrelevant, but counts still matter: [b, a] matches members [a,
        // b], while [a, a] does not match [a]. The current user is part of the members compared.
        params.filterMode == MembersFilter.MEMBERS_ID_EXACTLY_IN && userIdsExactFilter?.let { userIds ->
            userIds.sorted() != channel.members.map { it.userId }.sorted()
        } ?: false -> {
            debug("++ user ids exact filter isn't match. ")
            false
        }
        // The current user is left out, so a channel matches only when another member's nickname
        // contains the text, ignoring case; a null filter passes.
        params.filterMode == MembersFilter.MEMBERS_NICKNAME_CONTAINS && nicknameContainsFilter?.let { name ->
            channel.members.filter { it.userId != ChatClient.currentUser?.userId }
                .let { members -> members.map { it.nickname }.any { it.contains(name, true) } }
                .not()
        } ?: false -> {
            debug("++ nickname contains filter isn't match. ")
            false
        }
        // Same rule as the contains check: other members only, case-insensitive prefix.
        params.filterMode == MembersFilter.MEMBERS_NICKNAME_STARTS_WITH && nicknameStartsWithFilter?.let { name ->
            channel.members.filter { it.userId != ChatClient.currentUser?.userId }
                .let { members ->
                    members.map { it.nickname }.any { it.startsWith(name, true) }
                }
                .not()
        } ?: false -> {
            debug("++ nickname starts with filter isn't match. ")
            false
        }
        // Same rule again, requiring a whole nickname equal to the filter, ignoring case.
        params.filterMode == MembersFilter.MEMBERS_NICKNAME_EXACT_MATCH && nicknameExactMatchFilter?.let { name ->
            channel.members.filter { it.userId != ChatClient.currentUser?.userId }
                .let { members ->
                    members.map { it.nickname }.any { it.equals(name, true) }
                }
                .not()
        } ?: false -> {
            debug("++ nickname exact match filter isn't match. ")
            false
        }
        // The name check ignores case; a null filter skips it.
        channelNameContainsFilter != null && !channel.name.contains(channelNameContainsFilter, true) -> {
            debug("++ channel name contains filter isn't match. ")
            false
        }
        channel.myMemberState.matches(myMemberStateFilter).not() -> {
            debug(
                "++ member state filter isn't match. memberState=%s, memberStateFilter=%s",
                channel.myMemberState,
                myMemberStateFilter
            )
            false
        }
        // metaDataValues takes precedence over metaDataValueStartsWith. A channel with no value
        // under the key fails either test, and a key set with neither companion passes. For
        // example, values [x, y] keep a channel whose value is "y".
        metaDataKey != null && run {
            val channelMetadataValue = channel.metaData[metaDataKey]
            val values = metaDataValues
            when {
                values != null -> (channelMetadataValue == null || !values.contains(channelMetadataValue)).also { notMatched ->
                    if (notMatched) {
                        debug(
                            "++ channel metadata values doesn't match. metadataKey=$metaDataKey, metadataValues=$values, channel metadataValue=$channelMetadataValue"
                        )
                    }
                }
                metaDataValueStartsWith != null -> (channelMetadataValue?.startsWith(
                    metaDataValueStartsWith
                ) != true).also { notMatched ->
                    if (notMatched) {
                        debug(
                            "++ channel metadata value startWith doesn't match. metadataKey=$metaDataKey, metadataValueStartsWith=$metaDataValueStartsWith, channel metadataValue=$channelMetadataValue"
                        )
                    }
                }
                else -> false
            }
        } -> {
            false
        }
        // HIDDEN and UNHIDDEN test only isHidden, while the two auto-unhide filters also need
        // hiddenState to equal the requested state.
        hiddenChannelFilter == HiddenChannelFilter.HIDDEN && !channel.isHidden -> {
            debug(
                "++ hidden channel filter doesn't match. filter=$hiddenChannelFilter, current is NOT a hidden channel"
            )
            false
        }
        hiddenChannelFilter == HiddenChannelFilter.UNHIDDEN && channel.isHidden -> {
            debug(
                "++ hidden channel filter doesn't match. filter=$hiddenChannelFilter, current is a hidden channel"
            )
            false
        }
        hiddenChannelFilter == HiddenChannelFilter.HIDDEN_ALLOW_AUTO_UNHIDE && !(channel.isHidden && channel.hiddenState == HiddenState.HIDDEN_ALLOW_AUTO_UNHIDE) -> {
            debug(
                "++ hidden channel filter doesn't match. filter=$hiddenChannelFilter, current is hidden=${channel.isHidden}, hiddenState=${channel.hiddenState}"
            )
            false
        }
        hiddenChannelFilter == HiddenChannelFilter.HIDDEN_PREVENT_AUTO_UNHIDE && !(channel.isHidden && channel.hiddenState == HiddenState.HIDDEN_PREVENT_AUTO_UNHIDE) -> {
            debug(
                "++ hidden channel filter doesn't match. filter=$hiddenChannelFilter, current is hidden=${channel.isHidden}, hiddenState=${channel.hiddenState}"
            )
            false
        }
        // Every listed search field must match, so [CHANNEL_NAME, MEMBER_NICKNAME] needs both.
        // Unlisted field kinds count as matched, and a null field list or query disables the
        // search. Unlike the nickname filters, the nickname search includes the current user.
        run {
            val fields = searchFields
            fields != null && searchQuery != null && !fields.all { searchField ->
                when (searchField) {
                    SearchField.CHANNEL_NAME -> {
                        channel.name.contains(searchQuery, ignoreCase = true).apply {
                            if (!this) {
                                debug(
                                    "++ search filter doesn't match. searchField = $searchField, query = $searchQuery, channel name = ${channel.name}"
                                )
                            }
                        }
                    }
                    SearchField.MEMBER_NICKNAME -> {
                        val nicknames = channel.members.map { it.nickname }
                        val nickNameContains = nicknames.any { it.contains(searchQuery, ignoreCase = true) }
                        nickNameContains.apply {
                            if (!this) {
                                debug(
                                    "++ search filter doesn't match. searchField = $searchField, query = $searchQuery and member doesn't exist"
                                )
                            }
                        }
                    }
                    else -> true
                }
            }
        } -> {
            false
        }
        // UNREAD_MESSAGE keeps only channels with at least one unread message; other filter values
        // pass.
        unreadChannelFilter == UnreadChannelFilter.UNREAD_MESSAGE && channel.unreadMessageCount <= 0 -> {
            debug(
                "++ unread channel filter doesn't match. filter = $unreadChannelFilter, unreadMessageCount = ${channel.unreadMessageCount}"
            )
            false
        }
        else -> true
    }

    /**
     * The new query gets params.copy() and the current token and hasNext, so it resumes at the
     * same page without sharing the params object.
     */
    internal fun copyWithParams(
        params: ChannelListQueryParams = this.params
    ): GroupChannelListQuery {
        return GroupChannelListQuery(context, channelManager, params.copy()).also {
            it.token = this.token
            it.hasNext = this.hasNext
        }
    }

    /** A copy with its own copy of the params, at the same paging position. */
    internal fun copy(): GroupChannelListQuery = copyWithParams()

    /**
     * Gets the next page of group channels, waiting until the request has responded.
     *
     * @param skipCache, if set to true then will skip the cache and get data through the API request
     * @return A list of the selected GroupChannel results.
     * @throws SendbirdException if the request fails.
     */
    @Throws(SendbirdException::class, InterruptedException::class, ExecutionException::class)
    fun nextBlocking(skipCache: Boolean): List<GroupChannel> {
        debug(">> GroupChannelListQuery::nextBlocking()")
        // The cache is used only when the caller does not skip it and local caching is enabled in
        // the context.
        val shouldUseCache = !skipCache && context.isLocalCachingEnabled
        // These arguments are positional, so their order must follow the MyGroupChannelListParams
        // constructor; the created bounds go out in the seconds form.
        val queryParams = MyGroupChannelListParams(
            token,
            limit,
            includeEmpty,
            includeFrozen,
            order.value,
            metaDataOrderKeyFilter,
            params.filterMode,
            params.memberNicknames,
            userIdsIncludeFilterQueryType,
            searchQuery,
            searchFields,
            customTypeStartsWithFilter,
            myMemberStateFilter,
            channelUrlsFilter,
            channelNameContainsFilter,
            customTypesFilter,
            includeMetadata,
            superChannelFilter,
            publicChannelFilter,
            unreadChannelFilter,
            hiddenChannelFilter,
            metaDataKey,
            metaDataValues,
            metaDataValueStartsWith,
            includeChatNotification,
            createdBeforeSeconds,
            createdAfterSeconds,
            shouldUseCache,
            context.currentUser
        )

        // get() blocks the calling thread until the queue answers, which is why
        // InterruptedException and ExecutionException are declared; a Failure rethrows its error.
        return context.requestQueue.send(queryParams).get().let { result ->
            when (result) {
                is Response.Success -> {
                    val json = result.value
                    // The token is overwritten even with an empty "next", and that empty cursor is
                    // what marks the last page.
                    json.getStringOrDefault("next", "")
                        .apply { if (isEmpty()) hasNext = false }
                        .also { token = it }
                    // The response-level "ts" is written into every channel object before the
                    // channels are built, and it is null when the response has none.
                    val timeStamp = json.getLongOrNull("ts")
                    // A missing "channels" array yields an empty page, although the token and
                    // hasNext have already been updated. Channels are built through the cache
                    // manager and listeners are notified of all of them, but only GroupChannel
                    // instances are returned.
                    json.getObjectListOrDefault("channels", emptyList())

                        .also { channels ->
                            channels.forEach { channel ->
                                channel.putValue("ts", timeStamp)
                            }
                        }.let { channels ->
                            channelManager.cacheManager.createChannels(ChannelType.GROUP, channels)
                        }.also { channels ->
                            channelManager.notifyChannelsChanged(channels)
                        }
                        .filterIsInstance<GroupChannel>()
                }
                is Response.Failure -> throw result.error
            }
        }
    }

    /**
     * The keys written here, "token", "has_next" and "params", are the ones the JSON constructor
     * reads back.
     */
    fun toJson(): JsonElement {
        return JsonObject().apply {
            addProperty("token", token)
            addProperty("has_next", hasNext)
            add("params", params.toMap())
        }
    }

    companion object {
        /**
         * The JSON carries only token, has_next and params, so deserialization takes the context
         * and the channel manager from ChatClient at read time.
         */
        val jsonSerializer = object : Serializer<GroupChannelListQuery>() {
            override fun fromJson(jsonObject: JsonObject) = GroupChannelListQuery(
                ChatClient.getChatMainBlocking(false).context,
                ChatClient.chatMain.channelManager,
                jsonObject
            )

            // asJsonObject cannot fail here, because toJson always builds a JsonObject.
            override fun toJson(instance: GroupChannelListQuery) = instance.toJson().asJsonObject
        }
    }

    /**
     * The private member id and nickname-contains filters are included, so they appear in debug
     * output alongside the public settings.
     */
    override fun toString(): String =
        "GroupChannelListQuery(" +
            "token='$token', " +
            "hasNext=$hasNext, " +
            "limit=$limit, " +
            "includeEmpty=$includeEmpty, " +
            "includeFrozen=$includeFrozen, " +
            "includeMetadata=$includeMetadata, " +
            "order=$order, " +
            "metaDataOrderKeyFilter=$metaDataOrderKeyFilter, " +
            "userIdsIncludeFilterQueryType=$userIdsIncludeFilterQueryType, " +
            "searchQuery=$searchQuery, " +
            "searchFields=$searchFields, " +
            "customTypeStartsWithFilter=$customTypeStartsWithFilter, " +
            "channelUrlsFilter=$channelUrlsFilter, " +
            "channelNameContainsFilter=$channelNameContainsFilter, " +
            "customTypesFilter=$customTypesFilter, " +
            "superChannelFilter=$superChannelFilter, " +
            "publicChannelFilter=$publicChannelFilter, " +
            "unreadChannelFilter=$unreadChannelFilter, " +
            "hiddenChannelFilter=$hiddenChannelFilter, " +
            "myMemberStateFilter=$myMemberStateFilter, " +
            "metaDataKey=$metaDataKey, " +
            "metaDataValues=$metaDataValues, " +
            "metaDataValueStartsWith=$metaDataValueStartsWith, " +
            "nicknameContainsFilter=$nicknameContainsFilter, " +
            "userIdsIncludeFilter=$userIdsIncludeFilter, " +
            "userIdsExactFilter=$userIdsExactFilter)"
}
