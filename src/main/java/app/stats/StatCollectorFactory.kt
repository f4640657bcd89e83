/*
 * Exposes a collector's getRepository() as a property.
 */
package app.stats

import stats.BaseStat

internal val StatCollector.repository: StatRepository
    get() = getRepository()
