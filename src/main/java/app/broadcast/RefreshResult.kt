/*
 * Wraps the JSON answer of a mute-state request and reads is_muted once, at construction; a
 * missing key counts as false.
 */
package app.broadcast

import app.concurrency.getBooleanOrDefault
import com.google.gson.JsonObject

/** The answer of a channel's mute-state request; [json] also carries the restriction details. */
class RefreshResult(val json: JsonObject) {
    val isMuted: Boolean = json.getBooleanOrDefault("is_muted", false)

    override fun toString(): String = "RefreshResult(isMuted=$isMuted, json=$json)"
}
