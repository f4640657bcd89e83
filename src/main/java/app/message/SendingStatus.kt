/*
 * Enumerates the send states of a message, each with a lowercase wire value.
 */
package app.message

enum class SendingStatus(val value: String) {
    NONE("none"),
    PENDING("pending"),
    FAILED("failed"),
    SUCCEEDED("succeeded"),
    CANCELED("canceled"),
    SCHEDULED("scheduled");

    companion object {
        /**
         * Lookup ignores case. Null or unrecognised text gives NONE.
         */
        fun fromValue(value: String?): SendingStatus = entries.find { it.value.equals(value, true) } ?: NONE
    }
}
