/*
 * Enumerates push delivery choices, each with its wire string.
 */
package app.message

/**
 * SUPPRESS is sent as push_option "suppress"; DEFAULT sends nothing.
 */
enum class PushNotificationDeliveryOption(val value: String) {
    DEFAULT("default"),
    SUPPRESS("suppress");
}
