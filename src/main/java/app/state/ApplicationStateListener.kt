/*
 * Receives foreground and background transitions from the app state tracker.
 */
package app.state

/**
 * Told when the app comes to the foreground or goes to the background.
 */
interface ApplicationStateListener {
    fun onEnterForeground()

    fun onEnterBackground()
}
