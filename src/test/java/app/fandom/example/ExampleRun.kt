/*
 * Plays the Dart side of MainActivity from a script and prints what happens. Lines are trimmed,
 * blank and # lines are skipped, and each line is split at its first space into a command and the
 * rest. A call goes to the current channel and the looper then runs for 200 ms, so a slower reply
 * can print after later calls. Without -Dcalls the run returns at once and passes.
 */
package app.fandom.example

import android.content.pm.PackageManager
import android.os.Looper
import app.fandom.MainActivity
import app.fandom.giveValidatedNetwork
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The example, not a test: it plays the Dart side. It starts MainActivity, reads the calls file
 * named by -Dcalls (one call a line: method name and JSON arguments; `channel NAME` picks the
 * channel of the lines after it; `wait N` lets events arrive for N seconds; `grant` or `deny`
 * plays the system's answer to the last permission request), sends each call and prints each
 * reply and each event that the app sends with invokeMethod. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * serializeNulls makes null arguments, results and map values print as null instead of being
     * left out.
     */
    private val gson: Gson = GsonBuilder().serializeNulls().create()

    @Test
    fun run() {
        val calls = System.getProperty("calls") ?: return
        giveValidatedNetwork()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor
        dart.listener = { channel, method, arguments -> println("event  $channel $method ${gson.toJson(arguments)}") }
        var channel = "fandom/photo-permission"
        for (line in File(calls).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val name = line.substringBefore(' ')
            // The rest is empty when the line has no space, so such a call gets null arguments.
            // wait 2.5 runs 2500 ms, and a bare or unreadable wait runs 1000 ms.
            val rest = line.substringAfter(' ', "").trim()
            when (name) {
                "channel" -> channel = rest
                "wait" -> idle((rest.toDoubleOrNull() ?: 1.0) * 1000)
                "grant", "deny" -> {
                    // A grant or deny that comes before any permission request is skipped.
                    val request = shadowOf(activity).lastRequestedPermission ?: continue
                    val answer = if (name == "grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                    // Granting on the shadow as well lets later state queries see the permissions
                    // as held. Every requested permission gets the same answer.
                    if (name == "grant") shadowOf(activity).grantPermissions(*request.requestedPermissions)
                    println("system $name ${request.requestedPermissions.joinToString()}")
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        IntArray(request.requestedPermissions.size) { answer })
                    // The system's dialog is closed, so the activity takes the next request.
                    ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
                }
                else -> {
                    // Gson reads every JSON number in an untyped map as a Double, so codec turns
                    // whole numbers back: 3.0 becomes Int 3, 5000000000.0 becomes a Long, and 2.5
                    // stays a Double.
                    val arguments = if (rest.isEmpty()) null else codec(gson.fromJson(rest, Map::class.java))
                    println("call   $channel $name ${rest.ifEmpty { "{}" }}")
                    dart.call(channel, name, arguments, Printer(name))
                    idle(200.0)
                }
            }
        }
        // A last half second lets late replies and events print.
        idle(500.0)
    }

    /** Whole numbers arrive as Flutter's codec sends them: Int when they fit in 32 bits, else Long. */
    private fun codec(value: Any?): Any? = when (value) {
        is Double -> if (value % 1 != 0.0) value else if (value.toLong() in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value.toLong()
        is Map<*, *> -> value.mapValues { codec(it.value) }
        is List<*> -> value.map { codec(it) }
        else -> value
    }

    /**
     * A do-while, so even a zero wait runs the looper once.
     */
    private fun idle(millis: Double) {
        val end = System.currentTimeMillis() + millis.toLong()
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * Prints each answer with the method that got it, since answers can come after later calls
     * have been printed.
     */
    private inner class Printer(val method: String) : MethodChannel.Result {
        override fun success(result: Any?) = println("reply  $method success ${gson.toJson(result)}")

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("reply  $method error $errorCode $errorMessage")

        override fun notImplemented() = println("reply  $method notImplemented")
    }
}
