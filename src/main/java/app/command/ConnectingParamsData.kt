/*
 * Mutable ConnectingParams holder: userId must be assigned before it is read, and authToken starts
 * as null.
 */
package app.command

class ConnectingParamsData: ConnectingParams {
    override lateinit var userId: String
    override var authToken: String? = null
}
