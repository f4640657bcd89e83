package stats

import app.sdk.AppContext

/**
 * Whether the local cache is on; local cache event stats are kept only then.
 */
internal fun AppContext.useLocalCache(): Boolean = isLocalCachingEnabled
