/*
 * Lists the outcomes of a push token registration.
 */
package app.push

/**
 * How a push token registration ended.
 */
enum class PushToken {
    SUCCESS,
    PENDING,
    ERROR,
}
