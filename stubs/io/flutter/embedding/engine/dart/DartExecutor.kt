// Stand-in for the Flutter host's DartExecutor: it plays the Dart side of the method channels.
// `call` sends a call into a channel by name and hands its reply on; `listener` hears each
// invokeMethod that the app sends.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    val binaryMessenger: BinaryMessenger get() = this

    @Volatile
    var listener: ((channel: String, method: String, arguments: Any?) -> Unit)? = null

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Nothing reaches Dart here: only the listener hears the call, and with no listener set it is
     * lost.
     */
    override fun invokeMethod(channel: String, method: String, arguments: Any?) {
        listener?.invoke(channel, method, arguments)
    }

    /**
     * Sends a call from the Dart side; a channel with no handler answers notImplemented, and an
     * exception that the handler throws is answered as an error, as the host does.
     */
    fun call(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            // Details are null here; Flutter also sends the stack trace.
            reply.error("error", e.message, null)
        }
    }
}
