/*
 * Exposes a DLVR payload's "updated" object as a map of keys to timestamps, using an empty map
 * when the object is missing and dropping entries without a long value.
 */
package command

import app.concurrency.getLongMap
import app.concurrency.getObjectOrDefault
import com.google.gson.JsonObject
import protocol.CommandType

internal class DeliveryReceiptCommand(payload: String) :
    ReceiveCommand(CommandType.DLVR, payload) {
    val updatedTimestamps: Map<String, Long>
        get() = json.getObjectOrDefault(key = "updated", defaultValue = JsonObject())
            .getLongMap().mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
}
