/*
 * Checks MainActivity's fandom/photo-permission channel. It covers the state number
 * getPhotoPermissionState answers for each set of grants. It also checks that requestPermission
 * and showReselection answer only once onRequestPermissionsResult arrives with the code the
 * handler issued. Every test builds its own activity in a field initializer. Reply is read
 * straight after each call with no looper idling, so an answer not yet given still reads as none.
 */
package app.fandom

import android.Manifest
import android.content.pm.PackageManager
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoPermissionTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The none default tells an unanswered call apart from a null success; an error is kept as
     * error: followed by its code.
     */
    private class Reply : MethodChannel.Result {
        var value: Any? = "none"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error:$errorCode" }
        override fun notImplemented() { value = "notImplemented" }
    }

    private fun call(method: String) = Reply().also {
        activity.flutterEngine!!.dartExecutor.call("fandom/photo-permission", method, null, it)
    }

    @Test
    fun stateFollowsGrants() {
        // Traced states: no grant answers 1, only user-selected access answers 2, and full image
        // access answers 0. Once access is held, requestPermission answers 0 at once.
        assertEquals(1, call("getPhotoPermissionState").value)
        shadowOf(activity).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        assertEquals(2, call("getPhotoPermissionState").value)
        shadowOf(activity).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        assertEquals(0, call("getPhotoPermissionState").value)
        assertEquals(0, call("requestPermission").value)
        assertEquals("notImplemented", call("unknown").value)
    }

    @Test
    fun requestIsAnsweredWhenTheSystemReplies() {
        val reply = call("requestPermission")
        assertEquals("none", reply.value)
        val request = shadowOf(activity).lastRequestedPermission
        // Only full image access is requested. A denial answers 1, the same as the no-grant state.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(1, reply.value)
    }

    @Test
    fun permanentDenialOutlivesARestart() {
        val permission = Manifest.permission.READ_MEDIA_IMAGES
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        // This query runs while the rationale flag is still true. The restarted activity is
        // queried only after the flag turns false, and it answers 3.
        assertEquals(1, call("getPhotoPermissionState").value)
        // Refused again: no more rationale. The app starts anew and still sees the permanent denial.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, false)
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reply = Reply().also { restarted.flutterEngine!!.dartExecutor.call("fandom/photo-permission", "getPhotoPermissionState", null, it) }
        assertEquals(3, reply.value)
    }

    @Test
    fun interruptedRequestIsDenied() {
        call("requestPermission")
        // The first dialog is still open, so the system answers the second at once with empty arrays.
        assertEquals(1, call("requestPermission").value)
    }

    @Test
    fun reselectionReportsLimitedAccess() {
        // Reselection asks for two permissions at once. The answer follows the grant made on the
        // shadow, user-selected access only, which gives 2.
        val reply = call("showReselection")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(2, request.requestedPermissions.size)
        shadowOf(activity).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertEquals(2, reply.value)
        // A code that the handler did not issue is ignored.
        activity.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, intArrayOf(0))
        assertEquals(2, reply.value)
    }
}
