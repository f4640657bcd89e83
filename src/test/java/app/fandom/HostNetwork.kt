/*
 * Adds the INTERNET and VALIDATED capabilities to the active network of Robolectric's
 * ConnectivityManager, so code that reads that network's capabilities finds validated internet.
 * ChatJobsTest and ExampleRun call it before building MainActivity.
 */
package app.fandom

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part: a device's active network has validated internet access; Robolectric's has none. */
fun giveValidatedNetwork() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}
