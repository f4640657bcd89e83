// Stand-in for the Flutter host's io.flutter.plugin.common classes (no registry serves Flutter's
// embedding): only the members that the app calls, plus what lets the example play the Dart side.
package io.flutter.plugin.common

/** Carries channel traffic between the app and the Dart side; DartExecutor implements it. */
interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun invokeMethod(channel: String, method: String, arguments: Any?)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    /**
     * Arguments pass as they are; Flutter encodes them with the channel's codec first.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.invokeMethod(name, method, arguments)
}
