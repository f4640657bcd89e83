/*
 * Extension deciding whether a network's capabilities report both internet access and system
 * validation.
 */
package app.state

import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED

internal fun NetworkCapabilities.hasInternetAndValidated(): Boolean =
    hasCapability(NET_CAPABILITY_INTERNET) && hasCapability(NET_CAPABILITY_VALIDATED)
