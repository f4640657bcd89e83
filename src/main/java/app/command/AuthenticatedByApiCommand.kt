/*
 * Data holder pairing a session key and service list with login info.
 */
package app.command

import app.auth.LoginInfo
import app.model.ServiceType

data class AuthenticatedByApiCommand(
    override val sessionKey: String?,
    override val services: List<ServiceType>,
    val loginInfo: LoginInfo
) : AuthenticatedInfo
