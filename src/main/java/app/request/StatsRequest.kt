/*
 * Builds the POST that uploads a batch of stat entries under a device id, with each entry sent as
 * given.
 */
package app.request

import app.concurrency.toRequestBody
import app.endpoint.ApiEndpoint
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.RequestBody

/**
 * Uploads a batch of collected stats, each already in its JSON form, tagged with the device id of
 * the stat store.
 */
internal class StatsRequest(
    private val deviceId: String,
    private val data: List<JsonObject>
) : ApiRequest {
    override val url: String = ApiEndpoint.STATISTICS.url(true)

    override fun buildBody(): RequestBody = JsonObject().apply {
        addProperty("device_id", deviceId)
        // Entries keep their list order, and an empty list sends an empty array.
        add("log_entries", JsonArray().apply { data.forEach { add(it) } })
    }.toRequestBody()
}
