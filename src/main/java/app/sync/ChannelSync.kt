/*
 * Pulls the current user's group channel list page by page for a GroupChannelListQuery, storing
 * each page's channels and reporting its URLs, next token and hasNext to the listener. The query
 * object itself holds the paging state: nextBlocking reads its filters and token, sends them
 * through requestOrThrow, then advances query.token and query.hasNext. Paging continues while the
 * sync is running, local caching is enabled and the query has more. A 400111 error resets the
 * token and starts again from the first page.
 */
package app.sync

import app.api.SyncMode
import app.broadcast.ChannelManager
import app.broadcast.syncedTokenKey
import app.concurrency.Response
import app.concurrency.getLongOrNull
import app.concurrency.getObjectListOrDefault
import app.concurrency.getStringOrDefault
import app.concurrency.putValue
import app.datasource.ChannelUpsertType
import app.error.SendbirdException
import groupchannel.GroupChannelListQuery
import app.log.LogCategory
import app.preferences.PreferenceStore
import app.query.MyGroupChannelListParams
import app.sdk.AppContext

internal class ChannelSync(
    context: AppContext,
    channelManager: ChannelManager,
    val query: GroupChannelListQuery,
    private val syncTag: String,
    private val keepInMemory: Boolean
) : BaseSync<ChannelSyncResult>(context, channelManager) {

    private var useCache = true

    @Synchronized
    override fun run(listener: ResultListener<ChannelSyncResult>?) {
        LogCategory.CHANNEL_SYNC.info {
            "[${syncTag}] query order: ${query.order}, limit: ${query.limit}, hasNext: ${query.hasNext}"
        }
        setLifeCycle(LifeCycle.RUNNING)

        try {
            while (isRunningAndValid()) {
                val urlList = try {
                    nextBlocking()
                } catch (e: Exception) {
                    // Other failures are wrapped in a SendbirdException and leave run. After
                    // resetToken, continue rechecks the loop condition, whose hasNext is now true
                    // again.
                    if (e !is SendbirdException || e.code != 400111) {
                        throw SendbirdException(e)
                    }
                    resetToken()
                    continue
                }
                LogCategory.CHANNEL_SYNC.info {
                    "[${syncTag}] next() result list : ${urlList.size}, hasNext: ${query.hasNext}, token: ${query.token}"
                }
                listener?.onResult(ChannelSyncResult(urlList, query.token, query.hasNext))
            }
        } finally {
            // Only a query that ran out of pages ends DONE. Leaving because caching was turned
            // off, because of dispose, or because of an exception ends DISPOSED.
            if (!query.hasNext) {
                setLifeCycle(LifeCycle.DONE)
            } else {
                setLifeCycle(LifeCycle.DISPOSED)
            }
        }
        LogCategory.CHANNEL_SYNC.info {
            "[${syncTag}] Finished running"
        }
    }

    override fun isRunningAndValid(): Boolean {
        LogCategory.CHANNEL_SYNC.debug {
            "lifeCycle: $lifeCycle, useCache: ${context.isLocalCachingEnabled}, hasNext: ${query.hasNext}"
        }
        // super is called first, so a DONE or DISPOSED sync throws here instead of returning
        // false.
        return super.isRunningAndValid() && context.isLocalCachingEnabled && query.hasNext
    }

    fun nextBlocking(): List<String> {
        LogCategory.CHANNEL_SYNC.debug { ">> ChannelSync[${syncTag}]::nextBlocking(). hasNext: ${query.hasNext}, token: ${query.token}" }
        val request = MyGroupChannelListParams(
            query.token,
            query.limit,
            query.includeEmpty,
            query.includeFrozen,
            query.order.value,
            query.metaDataOrderKeyFilter,
            query.params.filterMode,
            query.params.memberNicknames,
            query.userIdsIncludeFilterQueryType,
            query.searchQuery,
            query.searchFields,
            query.customTypeStartsWithFilter,
            query.myMemberStateFilter,
            query.channelUrlsFilter,
            query.channelNameContainsFilter,
            query.customTypesFilter,
            query.includeMetadata,
            query.superChannelFilter,
            query.publicChannelFilter,
            query.unreadChannelFilter,
            query.hiddenChannelFilter,
            query.metaDataKey,
            query.metaDataValues,
            query.metaDataValueStartsWith,
            query.includeChatNotification,
            query.createdBeforeSeconds,
            query.createdAfterSeconds,
            false,
            context.currentUser,
            SyncMode.BACK_SYNC
        ).apply {
            explicitRequest = useCache
        }

        val response = requestOrThrow(request)
        return when (response) {
            is Response.Success -> {
                val json = response.value
                // A missing or empty next ends paging, and the empty string is still stored as the
                // token. For example, a last page leaves token "" and hasNext false.
                val nextToken = json.getStringOrDefault("next", "")
                if (nextToken.isEmpty()) {
                    query.hasNext = false
                }
                query.token = nextToken
                val ts = json.getLongOrNull("ts")
                val channelObjects = json.getObjectListOrDefault("channels", emptyList())
                // Each channel object gets the response ts before upsert.
                channelObjects.forEach {
                    it.putValue("ts", ts)
                }
                // The upsert returns the stored channel URLs, which become this page's result;
                // keepInMemory picks MEMORY_AND_DB over DB.
                channelManager.upsertChannelsFromJson(
                    channelObjects,
                    if (keepInMemory) ChannelUpsertType.MEMORY_AND_DB else ChannelUpsertType.DB
                )
            }
            is Response.Failure -> {
                throw response.error
            }
        }
    }

    /**
     * Clears both the query's token and the token persisted under the key for the query's order.
     * It then reopens paging, so the next loop iteration fetches from the start.
     */
    fun resetToken() {
        query.token = ""
        PreferenceStore.putString(query.order.syncedTokenKey, "")
        query.hasNext = true
    }

    fun setUseCache(useCache: Boolean) {
        this.useCache = useCache
    }

    override fun toString(): String {
        return "ChannelSync(query=$query) ${super.toString()}"
    }

    override val syncName: String
        get() = ChannelSync::class.simpleName ?: ""
}
