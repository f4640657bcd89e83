package app.callbacks

import app.error.SendbirdException
import app.message.FileMessage2

/**
 * Results arrive as FileMessage2 with a nullable exception.
 */
fun interface SingleMessageCallback {
    fun onResult(message: FileMessage2?, e: SendbirdException?)
}
