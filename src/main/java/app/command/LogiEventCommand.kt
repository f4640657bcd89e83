package app.command

import app.service.Service
import command.LoginEvent

/**
 * sessionKey is the login user id; services always come from Service.defaultList().
 */
class LogiEventCommand constructor(logiEvent: LoginEvent.LoginSuccess): Command(), AuthenticatedInfo {
    override val sessionKey: String? = logiEvent.userId
    override val services:List<Service> = Service.defaultList()
}
