package app.stats

import stats.BaseStat

/**
 * The name StatsManager knows the collectors by.
 */
internal typealias StatRepositoryInterface = StatCollector

internal val StatCollector.repository: StatRepository
    get() = getRepository()
