package app.lifecycle

import app.core.BaseCommand

/** The app came to the foreground. */
data class ForegroundCommand(val hasConnectionManager: Boolean) : BaseCommand

/** The app went to the background. */
object BackgroundCommand : BaseCommand

/** The network came back. */
data class NetworkConnectedCommand(val hasConnectionManager: Boolean) : BaseCommand

/** The network was lost. */
object NetworkDisconnectedCommand : BaseCommand
