/*
 * Maps three message kinds to short string codes. fromValue also accepts extra alias codes for
 * each kind and returns null for any code it does not know.
 */
package app.message.send

enum class MessageType(val value: String) {
    ADMIN_MESSAGE("ADMM"),
    USER_MESSAGE("MESG"),
    FILE_MESSAGE("FILE");

    companion object {

        fun fromValue(messageType: String): MessageType? {
            return when (messageType) {
                "AEDI", "ADMM", "BRDM" -> ADMIN_MESSAGE
                "MEDI", "MESG" -> USER_MESSAGE
                "FEDI", "FILE" -> FILE_MESSAGE
                else -> null
            }
        }
    }
}
