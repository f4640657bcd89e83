/*
 * Keeps one local-cache usage record per day: the key joins the stat type value with the creation
 * date, and update merges the collection lists.
 */
package stats

import app.concurrency.DateUtils
import app.messagecollection.UpsertPolicy

/**
 * Daily record of whether the local cache is used, and by which collections with which init policy.
 */
internal class LocalCacheStat(
    val useLocalCache: Boolean,
    val collectionInterfaces: List<CollectionInterfaceStat> = emptyList()
) : DailyRecordStat(StatType.FEATURE_LOCAL_CACHE) {

    constructor(useLocalCache: Boolean, collectionInterface: CollectionInterfaceStat) :
        this(useLocalCache, listOf(collectionInterface))

    override val key: String
        get() = type.value + "_" + DateUtils.formatDate(ts, "yyyyMMdd")

    override fun update(newStat: DailyRecordStat): DailyRecordStat =
        if (newStat is LocalCacheStat) {
            // The newer useLocalCache wins and the lists are joined without duplicates through
            // data-class equality, so [A] plus [A, B] gives [A, B]; any other stat class leaves
            // this one unchanged.
            LocalCacheStat(newStat.useLocalCache, (collectionInterfaces + newStat.collectionInterfaces).distinct())
        } else {
            this
        }

    data class CollectionInterfaceStat(val useCache: Boolean, val initPolicy: UpsertPolicy? = null)
}
