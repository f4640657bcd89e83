/*
 * Base command interface exposing a required user ID and a nullable auth token.
 */
package app.command

import app.core.BaseCommand

interface ConnectingParams : BaseCommand {
    val userId: String
    val authToken: String?
}
