/*
 * Base for outgoing commands: a subclass supplies buildBody, buildPayload adds req_id to that
 * object, and toWireString puts the command type name in front and a newline at the end, as in
 * PING{...} followed by a newline.
 */
package command

import app.concurrency.IdGenerator
import app.concurrency.toJsonString
import com.google.gson.JsonObject
import app.core.BaseCommand
import protocol.CommandType

/**
 * Represents base send command
 */
internal abstract class SbCommand(
    val commandType: CommandType,
    requestId: String? = null
) : BaseCommand {
    open var cancelOnSocketDisconnection: Boolean = false
    open var fallbackCall: CommandFactory? = null
    /**
     * LOGI alone is sent without needing a session key.
     */
    val sessionKeyRequired: Boolean = commandType != CommandType.LOGI

    /**
     * A passed id wins; otherwise commands needing no ack, other than EROR, get an empty id and
     * hasRequestId returns false, while all others get a generated one.
     */
    val requestId: String = requestId ?: run {
        if (!commandType.isAckRequired && commandType != CommandType.EROR) {
            ""
        } else {
            IdGenerator.generate()
        }
    }

    fun toWireString(): String {
        return commandType.name + buildPayload() + "\n"
    }

    open fun isCancelOnSocketDisconnection(): Boolean {
        return cancelOnSocketDisconnection
    }

    abstract fun buildBody(): JsonObject

    fun buildPayload(): String {
        return buildBody().let {
            it.addProperty("req_id", requestId)
            it.toJsonString()
        }
    }

    fun hasRequestId(): Boolean {
        return requestId.isNotEmpty()
    }

    override fun toString(): String {
        return "SendSBCommand(commandType=$commandType, body=${buildBody()}, cancelOnSocketDisconnection=${isCancelOnSocketDisconnection()}, isSessionKeyRequired=${sessionKeyRequired}, requestId='$requestId', payload='${buildPayload()}')"
    }
}
