/*
 * Flutter entry activity. When the engine is configured, it sets up the chat client from string
 * and boolean resources, then registers the chat method-channel handler and the photo permission
 * handler. Permission results from the system are passed on to the photo handler.
 */
package app.fandom

import app.chat.ChatClient
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private var photoPermissionHandler: PhotoPermissionHandler? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Initialization comes before the handler registration, so the client is set up by the
        // time a Dart call can reach the handler.
        ChatClient.init(
            getString(R.string.chat_app_id),
            applicationContext,
            getString(R.string.chat_api_host),
            getString(R.string.chat_ws_host),
            resources.getBoolean(R.bool.chat_local_cache)
        )
        val chatChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, getString(R.string.chat_channel))
        SendbirdMethodCallHandler().registerCallHandler(chatChannel, ChannelManager(chatChannel), applicationContext)
        photoPermissionHandler = PhotoPermissionHandler(flutterEngine, this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        photoPermissionHandler?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
