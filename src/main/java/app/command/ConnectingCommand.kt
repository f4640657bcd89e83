/*
 * Data command carrying a required user ID and a nullable auth token.
 */
package app.command

data class ConnectingCommand(
    override val userId: String,
    override val authToken: String?
) : Command(), ConnectingParams
