/*
 * Connection event exposing an optional session key and a list of service types.
 */
package app.command

import app.core.BaseCommand
import app.model.ServiceType

interface AuthenticatedInfo: ConnectionEvent {
    val sessionKey: String?
    val services: List<ServiceType>
}
