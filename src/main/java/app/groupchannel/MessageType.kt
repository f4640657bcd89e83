/*
 * Message kinds, each paired with a short code string.
 */
package app.groupchannel

enum class MessageType(val value: String) {
    ALL(""),
    USER("MESG"),
    FILE("FILE"),
    ADMIN("ADMM");

    companion object
}
