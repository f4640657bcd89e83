package scheduled

/**
 * Enumerator that specifies the status of the scheduled message.
 *
 * @property PENDING The scheduled message is in the queue and it will be sent at the specified time ([scheduledAt][ScheduledInfo.scheduledAt]).
 * @property SENT The scheduled message was successfully sent.
 * @property FAILED The scheduled message was failed.
 */
enum class ScheduledStatus(val value: String) {
    PENDING("pending"),
    SENT("sent"),
    FAILED("failed"),
    CANCELED("canceled");

    companion object {
        /**
         * Matching ignores case. "in_queue" is read as SENT, and unknown or empty values fall back
         * to PENDING.
         */
        fun fromValue(value: String): ScheduledStatus {
            if ("in_queue" == value) {
                return SENT
            }
            return values().find { it.value.equals(value, true) } ?: PENDING
        }
    }
}
