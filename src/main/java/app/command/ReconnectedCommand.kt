package app.command

import app.service.Service
import command.LoginEvent

/**
 * Built like LogiEventCommand, for the login of a reconnect.
 */
class ReconnectedCommand constructor(val logiEvent: LoginEvent.LoginSuccess): Command(),AuthenticatedInfo, ConnectedCommand {
    override val sessionKey: String? = logiEvent.connection.sessionKey
    override val services: List<Service> = logiEvent.connection.services.toList()
}
