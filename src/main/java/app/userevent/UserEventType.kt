/*
 * Maps the integer "cat" of a user event to a kind; from() scans every entry and returns UNKNOWN
 * for any unmatched code.
 */
package app.userevent

/**
 * Kind of a user event (USEV); [code] is the "cat" value on the wire, numbered like the channel
 * events (the undoing kind one below the doing kind).
 */
enum class UserEventType(val code: Int) {
    UNKNOWN(0),
    USER_UNBLOCK(20000),
    USER_BLOCK(20001);

    companion object {
        fun from(code: Int): UserEventType = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
