/*
 * Lists the command codes, each with an acknowledgement flag. from() matches a prefix exactly and
 * case-sensitively against the entry names, so "mesg" gives null.
 */
package protocol

/**
 * The 4-letter websocket command types. isAckRequired marks the types whose sent command carries a
 * req_id and waits for the server's reply with the same req_id.
 */
enum class CommandType(val isAckRequired: Boolean) {
    LOGI(true),
    MESG(true),
    FILE(true),
    ADMM(false),
    BRDM(false),
    MEDI(true),
    FEDI(true),
    AEDI(false),
    READ(true),
    DLVR(false),
    MCNT(false),
    MRCT(false),
    USEV(false),
    SYEV(false),
    DELM(false),
    MTHD(false),
    PEDI(false),
    VOTE(false),
    EROR(false),
    ENTR(true),
    EXIT(true),
    MACK(false),
    TPST(false),
    TPEN(false),
    PING(false),
    PONG(false),
    EXPR(false),
    UNRD(false);

    /**
     * The lookup is a linear scan over entries, and a prefix longer or shorter than four
     * characters never matches.
     */
    companion object {
        /** The type named by the first 4 characters of a frame, or null for an unknown type. */
        fun from(prefix: String): CommandType? = entries.firstOrNull { it.name == prefix }
    }
}
