package app.callbacks

import app.error.SendbirdException
import app.message.UserMessage

/**
 * Returns a UserMessage despite the parameter name, together with a nullable exception.
 */
fun interface FileInfoResultCallback {
    fun onResult(fileMessage: UserMessage?, e: SendbirdException?)
}
