/*
 * Computes every query value once, at construction, from the app context, so a change in
 * foreground state or caching needs a new instance. appVersion and userAgent are URL-encoded as
 * UTF-8.
 */
package app.socket

import app.sdk.AppContext
import java.net.URLEncoder

/**
 * The query values of the websocket URL that depend on the app and the user.
 */
internal data class UrlParams(private val appContext: AppContext, val userId: String?) {
    val appVersion: String? = appContext.initParams.truncatedAppVersion?.let { URLEncoder.encode(it, "UTF-8") }
    val userAgent: String = URLEncoder.encode("Android/c${appContext.sdkVersion}", "UTF-8")
    val includeExtraData: String = "premium_feature_list,file_upload_size_limit,emoji_hash,application_attributes"
    val sdkUserAgent: String? = null
    /**
     * 1 in the foreground, else 0. useLocalCache uses the same 1/0 form.
     */
    val active: Int = if (appContext.isForeground) 1 else 0
    val expiringSession: Int? = null
    val useLocalCache: Int? = if (appContext.isLocalCachingEnabled) 1 else 0
    val uiKitConfig: Boolean = false

    override fun toString(): String =
        "UrlParams(appVersion=$appVersion, userAgent=$userAgent, userId=$userId, active=$active, useLocalCache=$useLocalCache)"
}
