/*
 * Keeps a live, sorted set of group channels for one query, filling it page by page from a local
 * repository and keeping it current with changelogs and channel events. loadMore pulls pages on a
 * private executor, and its first successful run marks the collection initialized and requests
 * changelogs. Changelog results and channel events all go through upsertChannels, which sorts each
 * channel into add, update or delete against the current last channel and then changes the shared
 * set. That set is guarded by synchronizing on itself, and each change to it recomputes
 * lastChannelInfo. Handlers are told of changes only after initialization, on the callback thread.
 */
package app.messagecollection

import app.broadcast.ChannelManager
import app.broadcast.ChannelRepository
import app.broadcast.GroupChannelSortData
import app.broadcast.GroupChannelSortState
import app.callbacks.ChannelListCallback
import app.callbacks.GroupChannelListHandler
import app.sync.TokenDataSource
import app.concurrency.Either
import app.concurrency.MonotonicLong
import app.concurrency.TaskExecutor
import app.concurrency.runOnCallbackThread
import app.concurrency.runOn
import app.error.SendbirdException
import app.event.EventDispatcher
import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.groupchannel.GroupChannel
import app.lifecycle.CollectionLifecycle
import app.log.Logger
import app.preferences.PreferenceStore
import app.sdk.AppContext
import stats.LocalCacheStat
import groupchannel.ChannelSortOrder
import groupchannel.GroupChannelListQuery
import stats.StatsManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class GroupChannelCollection
/**
 * Builds `GroupChannelCollection` instance.
 */
internal constructor(
    context: AppContext,
    channelManager: ChannelManager,
    statCollectorManager: StatsManager,
    withEventDispatcher: ((EventDispatcher) -> Unit) -> Unit,
    userId: String,
    internal val query: GroupChannelListQuery,
    internal val fetchChanges: Boolean
) : BaseCollection(
    context,
    channelManager,
    statCollectorManager,
    withEventDispatcher,
    userId
) {
    companion object {
        /**
         * Hands both the query order and that order's channelSortOrder to GroupChannel.compare, so
         * the set and any merged lists share one ordering.
         */
        private fun compareChannels(
            groupChannelListQueryOrder: ChannelSortOrder,
            a: GroupChannel,
            b: GroupChannel
        ): Int {
            return GroupChannel.compare(a, b, groupChannelListQueryOrder, groupChannelListQueryOrder.channelSortOrder)
        }

        internal fun channelOrderComparator(groupChannelListQueryOrder: ChannelSortOrder): Comparator<GroupChannel> {
            return Comparator { a, b -> compareChannels(groupChannelListQueryOrder, a, b) }
        }
    }

    // Repository that pages channels for this query and takes the URL lists of each change type
    // from upsertChannels.
    private val cacheManager = ChannelRepository(context, channelManager, query)
    private val executor = TaskExecutor.create("gcc-w")
    // Starts true so the first loadMore runs. The repository's reply sets it after each page, and
    // dispose sets it to false.
    private val hasMore = AtomicBoolean(true)
    // Changelog token handed to the repository through TokenDataSource. A successful changelog
    // stores the returned token, and clearToken sets it to null.
    private val changelogToken = AtomicReference<String?>("")
    // Fallback timestamp for changelogs. updateChangelogBaseTimestamp offers values to it through
    // setIfLowerOrInitial.
    private val baseTimestamp = MonotonicLong(0L)
    // Loaded channels. Every access in this class locks on the set itself, except the isEmpty
    // reads in loadMore's finish and in upsertChannels.
    private val channels = HashSet<GroupChannel>()
    // Set after a load when more pages exist but the set is still empty. checkChanges clears it
    // and loads again.
    private val needMore = AtomicBoolean()
    private val changelogInProgress = AtomicBoolean(false)

    // The lifecycle starts at CREATED, and the first error-free loadMore moves it to INITIALIZED.
    init {
        this.lifecycle = CollectionLifecycle.CREATED
        registerChannelHandlers()
    }

    internal var handler: GroupChannelListHandler? = null
    internal var errorHandler: ((e: SendbirdException?) -> Unit)? = null
    // Sort data of the current last channel. upsertChannels compares incoming channels against it
    // to decide whether they fall inside the loaded range.
    internal var lastChannelInfo: GroupChannelSortData? = null
    internal val comparator = channelOrderComparator(query.order)

    // The result always reaches the callback on the callback thread. Once the collection is
    // disposed it is error 800600, and with no more pages it is an empty list. Otherwise loading
    // runs on the executor, and finish runs in every case, even after an exception.
    fun loadMore(callback: ChannelListCallback) {
        Logger.d(
            ">> GroupChannelCollection::loadMore($instanceId). hasMore: ${hasMore()}, " +
                "disposed: $isDisposed, first: ${channels.firstOrNull()?.let { it.name to it.url }}, last: ${channels.lastOrNull()?.let { it.name to it.url }}"
        )
        if (!hasMore() || isDisposed) {
            runOnCallbackThread(callback) {
                if (isDisposed) {
                    callback.onResult(
                        null,
                        SendbirdException("Collection has been disposed.", 800600)
                    )
                } else {
                    callback.onResult(emptyList(), null)
                }
            }
            return
        }
        // The final `out` holds only channels that were new to the set during this call, plus any
        // channels a changelog added on the first load.
        runOn(executor) {
            var e: SendbirdException? = null
            val out = ArrayList<GroupChannel>()

            // Runs from the finally block below, so the timestamp, needMore and the callback are
            // handled whether or not loading failed.
            fun finish() {
                updateChangelogBaseTimestamp(out)
                // Example: a page comes back with hasMore true while the set is still empty, so
                // needMore is true and the next checkChanges calls loadMore again.
                needMore.set(hasMore.get() && channels.isEmpty())
                // Runs only on the first successful load. A failed first load leaves the lifecycle
                // at CREATED, so the next successful call takes this path.
                if (lifecycle == CollectionLifecycle.CREATED && e == null) {
                    lifecycle = CollectionLifecycle.INITIALIZED
                    Logger.d("is initial loadMore()")
                    channelCache.appendStat(
                        LocalCacheStat(sdkContext.isLocalCachingEnabled, LocalCacheStat.CollectionInterfaceStat(true))
                    )
                    Logger.d("Calling changelogs after loadMore. fetchChanges=$fetchChanges")
                    val latch = CountDownLatch(1)
                    var cacheUpsertResults: GroupChannelCacheUpsertResults? = null
                    // With fetchChanges, ignoreEvent keeps handlers from being told and sends the
                    // result back through the latch, so changelog changes can be merged into this
                    // first page.
                    requestChangeLogs(ignoreEvent = fetchChanges,
                        callback = { result ->
                            cacheUpsertResults = result
                            latch.countDown()
                        }
                    )
                    // Without fetchChanges the latch is never awaited, and changelog changes reach
                    // handlers through notifyCacheApplyResults.
                    if (fetchChanges) {
                        try {
                            // Waits at most 10 seconds. If the wait times out before the callback
                            // fires, cacheUpsertResults is still null and nothing is merged.
                            val fetchChangelogResult = latch.await(10, TimeUnit.SECONDS)
                            Logger.i("fetch changelogs result: $fetchChangelogResult, cacheUpsertResults: $cacheUpsertResults")
                        } catch (e: Exception) {
                            Logger.d("waiting changelogs interrupted")
                        }
                        // Added channels are appended and the whole list is re-sorted with the
                        // query comparator, then deleted ones are removed. Example: out [A, B]
                        // with C added and A deleted gives the sorted [B, C].
                        cacheUpsertResults?.let {
                            if (it.addedChannels.isNotEmpty()) {
                                out.addAll(it.addedChannels)
                                out.sortWith(comparator)
                            }
                            out.removeAll(it.deletedChannels)
                        }
                    }
                }
                runOnCallbackThread(callback) {
                    // `out` is delivered only when there is no error, and the onChangesApplied
                    // hook runs only in that case.
                    e?.also { ex ->
                        callback.onResult(null, ex)
                    } ?: run {
                        callback.onResult(out, null)
                        onChangesApplied()
                    }
                }
            }

            try {
                // The disposal check runs again on the executor, because dispose can happen
                // between the early check and this task running.
                if (isDisposed) throw SendbirdException("Collection has been disposed.", 800600)
                if (hasMore.get()) {
                    Logger.d(">> GroupChannelCollection::loadMore($instanceId) hasMore=${hasMore.get()}")
                    do {
                        // Each page continues after the last channel in sorted order, so the
                        // cursor comes from the current set rather than from `out`.
                        val result = cacheManager.load(getSortedChannels().lastOrNull())
                        hasMore.set(result.first)
                        val groupChannels = result.second
                        // groupChannels could include duplicated channels here. we should filter them.
                        val filteredList = synchronized(channels) {
                            groupChannels.filter { !channels.contains(it) }
                        }
                        out.addAll(filteredList)
                        if (groupChannels.isNotEmpty()) {
                            addChannels(groupChannels)
                        }
                        Logger.d("++ load next result($instanceId) hasMore=$hasMore, result size=${groupChannels.size}, filteredSize=${out.size}, limit=${query.limit}")
                    } while (hasMore.get() && out.isEmpty() && sdkContext.isLocalCachingEnabled)
                }
            } catch (t: Exception) {
                e = SendbirdException(t)
            } finally {
                finish()
            }
        }
    }

    // Runs after authentication. It does nothing before initialization. A pending needMore
    // triggers a load whose channels are reported as changelog additions, and a changelog request
    // follows in every case.
    private fun checkChanges() {
        Logger.d("++ GroupChannelCollection::checkChanges(). needMore: ${needMore.get()}")
        if (!isInitialized) return
        if (needMore.getAndSet(false)) {
            loadMore(object : ChannelListCallback {
                override fun onResult(channels: List<GroupChannel>?, e: SendbirdException?) {
                    channels?.let {
                        runOnCallbackThread(handler) { handler ->
                            handler.onChannelsAdded(
                                GroupChannelContext(
                                    CollectionEventSource.CHANNEL_CHANGELOG,
                                    CollectionEventDetail.PayloadlessEvent
                                ), it
                            )
                        }
                    }
                }
            })
        }
        requestChangeLogs()
    }

    // Reports false once the collection is disposed, whatever the flag holds.
    internal fun hasMore() = !isDisposed && hasMore.get()

    // Removes and then re-adds the given channels, because HashSet.add keeps an equal element
    // already present. Without the removal, updated channel data would not replace the old
    // instances.
    internal fun addChannels(channels: List<GroupChannel>) {
        Logger.d("adding channels: ${channels.size}")
        if (channels.isEmpty()) return
        synchronized(this.channels) {
            this.channels.removeAll(channels.toSet())
            this.channels.addAll(channels)
            lastChannelInfo = getSortedChannels().lastOrNull()?.let { GroupChannelSortData.fromChannel(it) }
        }
    }

    // Nothing is added if none of the given channels was held. If at least one was, every channel
    // in the list is added.
    internal fun updateChannels(channels: List<GroupChannel>) {
        Logger.d("updating channels: ${channels.size}")
        if (channels.isEmpty()) return
        synchronized(this.channels) {
            if (this.channels.removeAll(channels.toSet())) {
                this.channels.addAll(channels)
            }
            // lastChannelInfo is recomputed under the same lock, because removing or replacing
            // channels can change which one sorts last.
            lastChannelInfo = getSortedChannels().lastOrNull()?.let { GroupChannelSortData.fromChannel(it) }
        }
    }

    // Copies the set under the lock and sorts the copy outside it, so callers get a snapshot.
    // After dispose it returns an empty list.
    internal fun getSortedChannels(): List<GroupChannel> =
        if (isDisposed) emptyList()
        else synchronized(channels) { channels.toList() }.sortedWith(comparator)

    // Gives Java callers a getter name that doesn't clash with getSortedChannels.
    @get:JvmName("sortedChannelList")
    internal val sortedChannels: List<GroupChannel> get() = getSortedChannels()

    // Every URL is disposed in the shared cache manager, whether or not it is held here. Only the
    // channels actually removed from the set are returned, and lastChannelInfo changes only then.
    internal fun removeChannelsByUrl(urls: List<String>): List<GroupChannel> {
        Logger.d("deleting channels: ${urls.size}")
        if (urls.isEmpty()) return emptyList()
        channelHandlerManager.cacheManager.disposeChannels(urls)
        synchronized(channels) {
            val list = channels.filter {
                urls.contains(it.url)
            }
            if (list.isNotEmpty()) {
                channels.removeAll(list.toSet())
                lastChannelInfo = getSortedChannels().lastOrNull()?.let { GroupChannelSortData.fromChannel(it) }
                return list
            }
        }
        return emptyList()
    }

    // Returns whether any given channel was held and removed, so callers can skip notifying when
    // nothing changed. The cache manager disposes the URLs either way.
    internal fun deleteChannels(channels: List<GroupChannel>): Boolean {
        Logger.d("deleting channels: ${channels.size}")
        if (channels.isEmpty()) return false

        channelHandlerManager.cacheManager.disposeChannels(
            channels.map { it.url }
        )

        synchronized(this.channels) {
            val result = this.channels.removeAll(channels.toSet())
            lastChannelInfo = getSortedChannels().lastOrNull()?.let { GroupChannelSortData.fromChannel(it) }
            return result
        }
    }

    // Does not notify anyone. Callers pass the result to notifyCacheApplyResults, or back through
    // a callback. An empty input returns results that carry only the source and detail.
    fun upsertChannels(source: CollectionEventSource, detail: CollectionEventDetail, channels: List<GroupChannel>): GroupChannelCacheUpsertResults {
        Logger.i("source: $source, detail: $detail, channels: ${channels.size}")
        if (channels.isEmpty()) return GroupChannelCacheUpsertResults(source, detail)
        val actionMap = mutableMapOf<ChangeType, MutableList<GroupChannel>>()
        // Each channel is classified on its own against the same lastChannelInfo, hasMore and
        // emptiness values, which are taken before any change in this call is applied.
        channels.forEach { channel ->
            val groupChannelSortState = GroupChannelSortState(
                order = query.order,
                channel = channel,
                baseValue = lastChannelInfo,
                hasMore = hasMore(),
                listEmpty = this.channels.isEmpty(),
                channelBelongsTo = {
                    this.query.matches(it)
                },
                containsChannel = {
                    synchronized(this.channels) { this.channels.contains(it) }
                }
            )
            val action = groupChannelSortState.calculateUpdateAction()
            actionMap.getOrPut(action, ::mutableListOf).add(channel)
        }

        val added = actionMap[ChangeType.ADD] ?: emptyList()
        val updated = actionMap[ChangeType.UPDATE] ?: emptyList()
        val deleted = actionMap[ChangeType.DELETE] ?: emptyList()

        // Until the cache manager reports its sync as complete, it is told which URLs changed so
        // it can invalidate its stored order for this query.
        if (!channelHandlerManager.cacheManager.isSyncCompleted()) {
            channelHandlerManager.cacheManager.invalidateOrder(
                order = query.order,
                addedOrUpdatedChannelUrls = (added + updated).map { it.url },
                deletedChannelUrls = deleted.map { it.url }
            )
        }

        // Every change type in the map is forwarded to the repository, not only the three applied
        // below.
        actionMap.forEach { (type, list) ->
            cacheManager.updateChannelIds(type, list.map { it.url })
        }
        // Additions are applied first, then updates, then deletions. Each step recomputes
        // lastChannelInfo.
        addChannels(added)
        updateChannels(updated)
        deleteChannels(deleted)

        return GroupChannelCacheUpsertResults(
            source,
            detail,
            added,
            updated,
            deleted
        ).also { Logger.i("upsert result when last channel is not included: $it") }
    }

    internal fun onChangesApplied() {}

    // Nothing is delivered before initialization or without a handler. Each non-empty list goes to
    // its own handler method, with deletions passed as URLs.
    fun notifyCacheApplyResults(result: GroupChannelCacheUpsertResults) {
        Logger.i("notifyCacheApplyResults(result: $result) isLive=$isInitialized, handler=$handler")
        if (!isInitialized || handler == null) return

        if (result.addedChannels.isNotEmpty()) {
            Logger.v("notify added[${result.groupChannelContext.collectionEventSource}]: ${result.addedChannels.size}")
            runOnCallbackThread(handler) {
                it.onChannelsAdded(result.groupChannelContext, result.addedChannels)
            }
        }

        if (result.updatedChannels.isNotEmpty()) {
            Logger.v("notify updated[${result.groupChannelContext.collectionEventSource}]: ${result.updatedChannels.size}")
            runOnCallbackThread(handler) {
                it.onChannelsUpdated(result.groupChannelContext, result.updatedChannels)
            }
        }

        if (result.deletedChannels.isNotEmpty()) {
            Logger.v("notify deleted[${result.groupChannelContext.collectionEventSource}]: ${result.deletedChannels.size}")
            notifyDeletedChannels(result.groupChannelContext, result.deletedChannels.map { it.url })
        }

        if (result.hasChanges) {
            onChangesApplied()
        }
    }

    // Checks only initialization. The handler is passed as it is to runOnCallbackThread.
    internal fun notifyDeletedChannels(
        context: GroupChannelContext,
        deletedChannelUrls: List<String>
    ) {
        if (!isInitialized) return
        runOnCallbackThread(handler) {
            it.onChannelsDeleted(
                context = context,
                deletedChannelUrls = deletedChannelUrls
            )
        }
    }

    // A non-null handler is refused after dispose, but null is always accepted, so dispose can
    // clear it.
    @JvmName("replaceHandler")
    internal fun setHandler(newHandler: GroupChannelListHandler?) {
        if (newHandler != null && isDisposed) {
            Logger.w("GroupChannelCollectionHandler is not set because collection has been disposed")
            return
        }
        this.handler = newHandler
    }

    // Runs under the base lock. Running tasks are cancelled and the executor is shut down, and
    // hasMore goes false, so later loadMore calls end early with the disposal error.
    override fun dispose(force: Boolean) {
        synchronized(lock) {
            Logger.d(">> GroupChannelCollection::cleanUp($force)")
            super.dispose(force)
            setHandler(null)
            executor.cancelAll(true)
            executor.shutdown()
            cacheManager.dispose()
            hasMore.set(false)
        }
    }

    override fun dispose() {
        Logger.v(">> GroupChannelCollection::dispose()")
        dispose(false)
    }

    // When ignoreEvent is set, the callback receives the merged results on success and null on
    // failure, which releases loadMore's latch without the full wait. Otherwise the results go to
    // notifyCacheApplyResults. errorHandler receives null on success and the exception on failure.
    private fun requestChangeLogs(
        ignoreEvent: Boolean = false,
        callback: ((GroupChannelCacheUpsertResults?) -> Unit)? = null
    ) {
        Logger.d("++ GroupChannelCollection::requestChangeLogs(), ignoreEvent: $ignoreEvent")
        changelogInProgress.set(true)
        cacheManager.requestChangeLogs(object : TokenDataSource {
            override fun getToken() = changelogToken.get()
            // Read by the repository when it needs a start point. Its value comes from
            // updateChangelogBaseTimestamp.
            override fun getDefaultTimestamp() = baseTimestamp.value.also {
                Logger.i(">> GroupChannelCollection::getDefaultTimestamp() ts=$it")
            }

            override fun clearToken() = changelogToken.set(null)
        }) { _result ->
            Logger.i("++ result: $_result")
            when (_result) {
                is Either.Success -> {
                    // The first component is the changed channels, the third is the deleted URLs
                    // and the fifth is the new token. The other two are unused here.
                    val (updatedChannels, _, deletedChannelUrls, _, token) = _result.value
                    changelogToken.set(token)
                    val cacheUpsertResult = upsertChannels(
                        CollectionEventSource.CHANNEL_CHANGELOG,
                        CollectionEventDetail.PayloadlessEvent,
                        updatedChannels
                    )
                    // Deletions are removed by URL, and those actually held are merged into the
                    // same result, so handlers receive one combined result.
                    cacheUpsertResult.addDeletedChannels(
                        removeChannelsByUrl(deletedChannelUrls)
                    )

                    // Runs after upsertChannels may already have invalidated the order. This call
                    // also covers the URL deletions merged in above.
                    if (!channelHandlerManager.cacheManager.isSyncCompleted()) {
                        channelHandlerManager.cacheManager.invalidateOrder(
                            order = query.order,
                            addedOrUpdatedChannelUrls = cacheUpsertResult.addedChannels.map { it.url },
                            deletedChannelUrls = cacheUpsertResult.deletedChannels.map { it.url }
                        )
                    }

                    if (ignoreEvent) {
                        callback?.invoke(cacheUpsertResult)
                    } else {
                        notifyCacheApplyResults(cacheUpsertResult)
                    }
                    changelogInProgress.set(false)
                    runOnCallbackThread(errorHandler) {
                        it.invoke(null)
                    }
                }
                is Either.Failure -> {
                    if (ignoreEvent) {
                        callback?.invoke(null)
                    }
                    changelogInProgress.set(false)
                    runOnCallbackThread(errorHandler) { it.invoke(_result.value) }
                }
            }
        }
    }

    // Uses only the first channel of the list. With LATEST_LAST_MESSAGE order it offers that
    // channel's last message createdAt, otherwise the channel's createdAt. Example: a first
    // channel whose last message was created at 1500 offers 1500.
    private fun updateChangelogBaseTimestamp(list: List<GroupChannel>) {
        if (list.isNotEmpty()) {
            val channel = list[0]
            if (query.order == ChannelSortOrder.LATEST_LAST_MESSAGE &&
                channel.lastMessage != null
            ) {
                with(channel.lastMessage!!) {
                    Logger.i("===== last message=${this.message}, createdAt=$createdAt")
                    baseTimestamp.setIfLowerOrInitial(createdAt)
                }
            } else {
                baseTimestamp.setIfLowerOrInitial(channel.createdAt)
            }
        } else {
            // With nothing loaded, the stored base timestamp is used instead, unless it is missing
            // or 0.
            val changelogBaseTs = PreferenceStore.instance.getLong("KEY_CHANGELOG_BASE_TS")
            Logger.i("changelogBaseTs=%s", changelogBaseTs)
            if (changelogBaseTs != null && changelogBaseTs != 0L) {
                baseTimestamp.setIfLowerOrInitial(changelogBaseTs)
            }
        }
    }

    override fun onAuthenticated() {
        Logger.v(">> GroupChannelCollection::onAuthenticated()")
        checkChanges()
    }

    override fun onAuthenticating(fromReconnect: Boolean) {
        Logger.v(">> GroupChannelCollection::onAuthenticating().")
    }

    // Non-group channels are ignored. Handlers hear of the deletion only if the channel was held
    // in the set.
    override fun onChannelLeft(collectionEventSource: CollectionEventSource, eventDetail: CollectionEventDetail, channel: BaseChannel) {
        if (!channel.isGroupChannel()) return
        runOn(executor) {
            val groupChannel = channel as GroupChannel
            Logger.v(">> GroupChannelCollection::onChannelDeleted() source : $collectionEventSource, detail: $eventDetail")
            if (!channelHandlerManager.cacheManager.isSyncCompleted()) {
                channelHandlerManager.cacheManager.invalidateOrder(
                    order = query.order,
                    addedOrUpdatedChannelUrls = null,
                    deletedChannelUrls = listOf(channel.url)
                )
            }
            deleteChannels(listOf(groupChannel)).also {
                if (it) {
                    notifyDeletedChannels(
                        context = GroupChannelContext(collectionEventSource, eventDetail),
                        deletedChannelUrls = listOf(channel.url)
                    )
                    onChangesApplied()
                }
            }
        }
    }

    // Only GROUP URLs that are in the set are acted on. The held instance is passed to
    // onChannelLeft, which schedules the removal as another executor task.
    override fun onChannelDeleted(
        collectionEventSource: CollectionEventSource,
        eventDetail: CollectionEventDetail,
        channelUrl: String,
        channelType: ChannelType
    ) {
        if (channelType != ChannelType.GROUP) return
        runOn(executor) {
            synchronized(channels) {
                channels.firstOrNull { it.url == channelUrl }
            }?.let {
                onChannelLeft(collectionEventSource, eventDetail, it)
            }
        }
    }

    // A single group channel goes through upsertChannels, and the result is announced on the
    // executor.
    override fun onChannelEvent(collectionEventSource: CollectionEventSource, eventDetail: CollectionEventDetail, channel: BaseChannel) {
        if (!channel.isGroupChannel()) return
        runOn(executor) {
            val groupChannel = channel as GroupChannel
            Logger.v(">> GroupChannelCollection::onChannelUpdated() source : $collectionEventSource, channel: ${channel.url}")
            notifyCacheApplyResults(
                upsertChannels(collectionEventSource, eventDetail, listOf(groupChannel))
            )
        }
    }

    // Keeps only GroupChannel instances. If none remain, nothing is scheduled.
    override fun onChannelsEvent(
        collectionEventSource: CollectionEventSource,
        eventDetail: CollectionEventDetail,
        channels: List<BaseChannel>
    ) {
        val groupChannels = channels.mapNotNull {
            it as? GroupChannel
        }
        if (groupChannels.isEmpty()) return
        runOn(executor) {
            Logger.v(">> GroupChannelCollection::onChannelsUpdated() source : $collectionEventSource, detail: $eventDetail")
            notifyCacheApplyResults(
                upsertChannels(collectionEventSource, eventDetail, groupChannels)
            )
        }
    }

    override fun onDisconnected(logout: Boolean) {
        Logger.v(">> GroupChannelCollection::onDisconnected().")
    }

}
