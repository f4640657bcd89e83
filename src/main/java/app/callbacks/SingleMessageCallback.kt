package app.callbacks

import app.error.SendbirdException
import app.message.SingleFileMessage

/**
 * Results arrive as SingleFileMessage with a nullable exception.
 */
fun interface SingleMessageCallback {
    fun onResult(message: SingleFileMessage?, e: SendbirdException?)
}
