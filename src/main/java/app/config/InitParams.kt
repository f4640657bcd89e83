/*
 * Holds the app id, context and start-up settings, and updateFrom refreshes the changeable
 * settings from another instance.
 */
package app.config

import android.content.Context
import app.di.SdkProviders
import kotlin.math.min
import localcache.CacheConfig
import app.log.LogLevel

internal data class InitParams(
    val appId: String,
    val context: Context,
    val useCaching: Boolean,
    var logLevel: LogLevel = LogLevel.WARN,
    var isForeground: Boolean = false,
    var appVersion: String? = null,
    var localCacheConfig: CacheConfig = CacheConfig(),
    val useDnsFallback: Boolean = false
) {
    /**
     * This is declared in the body, so the data-class equals, hashCode and copy() ignore it, and a
     * copy() starts with a new SdkProviders().
     */
    var providers: SdkProviders = SdkProviders()

    /**
     * Keeps at most the first 30 characters. A 45-character version yields its first 30, while
     * "1.2" stays as it is.
     */
    val truncatedAppVersion: String?
        get() = appVersion?.substring(0, min(appVersion!!.length, 30))

    /**
     * appId, context, useCaching and useDnsFallback are never changed here. localCacheConfig goes
     * through copy(), while providers is assigned by reference.
     */
    fun updateFrom(initParams: InitParams) {
        this.logLevel = initParams.logLevel
        this.isForeground = initParams.isForeground
        this.appVersion = initParams.appVersion
        this.localCacheConfig = initParams.localCacheConfig.copy()
        this.providers = initParams.providers
    }
}
