package app.command

import app.service.Service
import command.LoginEvent

/**
 * Built exactly like LogiEventCommand: user id as key, default services.
 */
class LogiEventNotification constructor(logiEvent: LoginEvent.LoginSuccess): Command(),AuthenticatedInfo {
    override val sessionKey: String? = logiEvent.userId
    override val services: List<Service> = Service.defaultList()
}
