/*
 * Base for incoming commands. The payload string is parsed once into a JsonObject at construction,
 * and the request id, unread count and subclass fields are all read from that object.
 * syncRequestId may later copy request_id into req_id and rewrite payload, so it must run before
 * payload or requestId are relied on for an ack.
 */
package command

import app.core.BaseCommand
import protocol.CommandType
import app.concurrency.getStringOrDefault
import app.concurrency.getStringOrNull
import app.log.Logger
import app.state.JsonConverter
import com.google.gson.JsonObject

abstract class ReceiveCommand(
    val commandType: CommandType,
    var payload: String,
    val fromFallbackApi: Boolean = false) : BaseCommand {

    /**
     * A payload that fails to parse, or is not a JSON object, yields an empty object, so every
     * lookup then returns its null or default. json is declared before the fields that read it
     * because property initializers run in declaration order.
     */
    val json = try {
        parser.parse(payload).asJsonObject
    } catch (e: Exception) {
        JsonObject()
    }

    // For ACK
    var requestId = json.getStringOrNull("req_id")

    /**
     * Types returning true are the ones this default treats as needing an ack, and subclasses may
     * override it. syncRequestId does not call this method; it checks commandType.isAckRequired
     * instead.
     */
    open fun isAckRequired(): Boolean {
        return when (commandType) {
            CommandType.MESG -> true
            CommandType.FILE -> true
            CommandType.ADMM -> true
            CommandType.BRDM -> true
            CommandType.MEDI -> true
            CommandType.AEDI -> true
            CommandType.FEDI -> true
            CommandType.MCNT -> false
            CommandType.MRCT -> true
            CommandType.READ -> true
            CommandType.DLVR -> true
            CommandType.USEV -> false
            CommandType.SYEV -> true
            CommandType.DELM -> true
            CommandType.MTHD -> true
            CommandType.PEDI -> true
            CommandType.VOTE -> true
            CommandType.LOGI -> false
            CommandType.EROR -> false
            CommandType.ENTR -> false
            CommandType.EXIT -> false
            CommandType.MACK -> false
            CommandType.TPST -> false
            CommandType.TPEN -> false
            CommandType.PING -> false
            CommandType.PONG -> false
            CommandType.EXPR -> false
            CommandType.UNRD -> false
        }
    }

    fun syncRequestId() {
        Logger.debug("command: [$commandType], ackRequired: ${commandType.isAckRequired}, req_id: $requestId, request_id: ${getRequestIdInPayload()}")
        // A non-empty req_id that is already present is kept as it is.
        if (!requestId.isNullOrEmpty()) {
            return
        }
        // Example: an ack-required command with payload {"request_id":"r1"} and no req_id gets
        // req_id "r1" added to json. payload is then re-serialized from json and requestId becomes
        // "r1". An empty request_id changes nothing.
        if (commandType.isAckRequired && getRequestIdInPayload().isNotEmpty()) {
            json.addProperty("req_id", getRequestIdInPayload())
            payload = JsonConverter.gson.toJson(json)
            requestId = getRequestIdInPayload()
        }
    }

    fun getRequestIdInPayload(): String {
        // A missing request_id gives the default empty string, which syncRequestId treats as no
        // id.
        return json.getStringOrDefault("request_id", "")
    }

    /**
     * Whenever unread_cnt is present, whatever the command type, this wraps the same json object
     * rather than a copy.
     */
    var unreadCountCommand: ReceiveUnreadCountCommand? = if (json.has("unread_cnt")) {
        ReceiveUnreadCountCommand(json)
    } else {
        null
    }

    override fun toString(): String {
        return "ReceiveSBCommand(commandType=$commandType, payload='$payload', fromFallbackApi=$fromFallbackApi, requestId=$requestId, requestIdInPayload='${getRequestIdInPayload()}', unreadCountCommand=$unreadCountCommand)"
    }
}
