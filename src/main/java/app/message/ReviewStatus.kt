/*
 * Review states with their wire strings. fromValue matches case-insensitively and gives null for
 * null or unknown input.
 */
package app.message

enum class ReviewStatus(val value: String) {
    IN_REVIEW("InReview"),
    APPROVED("Approved");

    companion object {
        fun fromValue(status: String?): ReviewStatus? {
            for (item in entries.toTypedArray()) {
                if (item.value.equals(status, ignoreCase = true)) {
                    return item
                }
            }
            return null
        }
    }
}
