/*
 * Reports Android photo-library access to Flutter over the "fandom/photo-permission" channel as
 * PermissionState ordinals: GRANTED 0, DENIED 1, LIMITED 2, PERMANENTLY_DENIED 3. When a system
 * dialog is needed, the MethodChannel.Result is stored under a random request code. The host
 * activity must pass its permission callback to onRequestPermissionsResult, which answers that
 * result and drops the entry. Permanent denial is worked out from a rationale flag kept in the
 * activity's preferences together with shouldShowRequestPermissionRationale. onMethodCall throws
 * on devices below Android 14.
 */
package app.fandom

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import kotlin.random.Random
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PhotoPermissionHandler(flutterEngine: FlutterEngine, val activity: Activity) {
    /**
     * Holds the Dart results still waiting for a permission dialog, keyed by request code. An
     * entry is removed only when its result is delivered.
     */
    val pendingRequests = HashMap<Int, MethodChannel.Result>()

    fun nextRequestCode(): Int {
        // Codes are random rather than sequential and lie in [0, Int.MAX_VALUE), so they are never
        // negative, as requestPermissions expects.
        return Random.nextInt(0, Int.MAX_VALUE)
    }

    /**
     * Key of the persisted boolean in the activity's private preferences.
     */
    val rationaleKey = "shouldShowRequestPermissionRationale"

    init {
        // The stored rationale flag outlives the handler, so a permanent denial is still seen
        // after a restart.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "fandom/photo-permission").setMethodCallHandler { call, result ->
            onMethodCall(call, result)
        }
    }

    enum class PermissionState {
        GRANTED, DENIED, LIMITED, PERMANENTLY_DENIED
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (VERSION.SDK_INT >= VERSION_CODES.UPSIDE_DOWN_CAKE) {
            when (call.method) {
                "getPhotoPermissionState" -> {
                    val state = getPermissionState()
                    result.success(state.ordinal)
                }

                "requestPermission" -> {
                    val state = getPermissionState()

                    // Only DENIED opens the dialog. GRANTED, LIMITED and PERMANENTLY_DENIED are
                    // answered at once with their ordinal.
                    if (state == PermissionState.DENIED) {
                        val rc = nextRequestCode()
                        pendingRequests[rc] = result
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                            rc
                        )
                    } else {
                        result.success(state.ordinal)
                    }
                }

                "showReselection" -> {
                    // Asks for both full and user-selected access whatever the current state. The
                    // answer arrives later through onRequestPermissionsResult.
                    val rc = nextRequestCode()
                    pendingRequests[rc] = result
                    activity.requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                        ), rc
                    )
                }

                else -> result.notImplemented()
            }
        } else {
            throw Exception("Below Android14 version not supported!")
        }
    }

    /**
     * Full access is checked before partial access. The permanent-denial test runs only when
     * neither is held, and it may write the rationale flag as a side effect.
     */
    fun getPermissionState(): PermissionState {
        if (activity.checkSelfPermission(
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PERMISSION_GRANTED
        ) {
            return PermissionState.GRANTED;
        } else if (activity.checkSelfPermission(
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            ) == PERMISSION_GRANTED
        ) {
            return PermissionState.LIMITED
        } else if (isPermanentlyDenied()) {
            return PermissionState.PERMANENTLY_DENIED
        } else {
            return PermissionState.DENIED
        }
    }

    fun isRationaleStored(): Boolean {
        // If no preferences are available, the flag counts as not stored.
        val preferences = activity.getPreferences(Context.MODE_PRIVATE) ?: return false

        return preferences.getBoolean(rationaleKey, false)
    }

    // Denied for good once a rationale was shown before but is no longer offered
    fun isPermanentlyDenied(): Boolean {
        if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {

            val rationaleReceived = isRationaleStored()
            val showRationale =
                activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES)
            // The flag is only ever set to true here. The stored value is read before saving, so
            // the call that first sees a rationale returns false. A later call that sees no
            // rationale while the flag is stored returns true.
            if (showRationale) {
                saveRationaleFlag(true)
            }
            return rationaleReceived && !showRationale

        } else {
            throw Exception("Unsupported")
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        Log.d(
            "FANDOM",
            "reqCode:" + requestCode + " permissions:" + permissions.joinToString(" ") + ", grantResults: " + grantResults.joinToString(
                " "
            )
        )

        // Codes with no pending entry, including repeats of an answered code, are ignored.
        val result = pendingRequests[requestCode] ?: return

        // Only the first grant result decides GRANTED. For showReselection that is
        // READ_MEDIA_IMAGES. An empty array, as with a cancelled request, takes the else branch.
        if (grantResults.firstOrNull() == PERMISSION_GRANTED) {
            result.success(PermissionState.GRANTED.ordinal)
        } else {
            // This path never answers PERMANENTLY_DENIED. Without full access it can only give
            // LIMITED or DENIED.
            if (VERSION.SDK_INT >= VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (activity.checkSelfPermission(
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    ) == PERMISSION_GRANTED
                ) {
                    result.success(PermissionState.LIMITED.ordinal)
                } else {
                    result.success(PermissionState.DENIED.ordinal)
                }
            }
        }
        pendingRequests.remove(requestCode)
    }

    fun saveRationaleFlag(value: Boolean) {
        val preferences = activity.getPreferences(Context.MODE_PRIVATE) ?: return

        with(preferences.edit()) {
            putBoolean(rationaleKey, value)
            // apply stores the value in memory right away and writes it to disk in the background.
            apply()
        }
    }
}
