package app.command

import app.model.ServiceType
import command.LoginEvent

/**
 * The session key and services of the first login.
 */
class LogiEventCommand constructor(val logiEvent: LoginEvent.LoginSuccess): Command(), AuthenticatedInfo, ConnectedCommand {
    override val sessionKey: String? = logiEvent.connection.sessionKey
    override val services:List<ServiceType> = logiEvent.connection.services.toList()
}
