/*
 * Carries a reconnect's successful login. It copies the session key and service list at
 * construction, so later reads need no login event.
 */
package app.command

import app.model.ServiceType
import command.LoginEvent

/**
 * Built like LogiEventCommand, for the login of a reconnect.
 */
class ReconnectedCommand constructor(val logiEvent: LoginEvent.LoginSuccess): Command(),AuthenticatedInfo, ConnectedCommand {
    override val sessionKey: String? = logiEvent.connection.sessionKey
    override val services: List<ServiceType> = logiEvent.connection.services.toList()
}
