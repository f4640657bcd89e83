package app.command

import app.auth.LoginInfo
import app.service.Service

/**
 * Also carries the LoginInfo; equality covers all three properties.
 */
data class AuthenticatedByApiCommand(
    override val sessionKey: String?,
    override val services: List<Service>,
    val loginInfo: LoginInfo
) : AuthenticatedInfo
