/*
 * Describes a REST call for the request queue. The defaults let an implementation override only
 * what differs: URL, method, user, query parameters, body and the executor that runs it.
 */
package app.request

import app.api.SyncMode
import app.user.CurrentUser
import okhttp3.RequestBody

/**
 * One REST call: the path under the API host, its query parameters and, for a call that sends
 * data, its body. A request with a body is a POST unless it names its method.
 */
internal interface ApiRequest {
    val url: String

    /**
     * Reading body calls buildBody, so choosing the method builds the body once.
     */
    val method: String
        get() = if (body == null) "GET" else "POST"

    val user: CurrentUser?
        get() = null

    val params: Map<String, String>
        get() = emptyMap()

    /** Query parameters that repeat, one per value. */
    val repeatedParams: Map<String, Collection<String>?>
        get() = emptyMap()

    /**
     * Picks the executor in RequestQueueImpl; DEFAULT unless overridden.
     */
    val okHttpType: SyncMode
        get() = SyncMode.DEFAULT

    val isNotBackSync: Boolean
        get() = okHttpType != SyncMode.BACK_SYNC

    /** The request id that progress reports of an upload are tagged with. */
    val requestId: String?
        get() = null

    /**
     * The default ignores writes and always reads false.
     */
    var isLoading: Boolean
        get() = false
        set(value) {}

    fun buildBody(): RequestBody? = null

    /**
     * Not cached: every read calls buildBody again.
     */
    val body: RequestBody?
        get() = buildBody()
}
