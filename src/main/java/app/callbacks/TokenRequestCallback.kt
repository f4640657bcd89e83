/*
 * Gives the app two ways to answer a token request: a token, or failure.
 */
package app.callbacks

/**
 * Handed to the app when the session needs a new access token; the app answers through it.
 */
interface TokenRequestCallback {
    /** A null token means the app has none. */
    fun onTokenReceived(token: String?)

    fun onTokenRequestFailed()
}
