/*
 * Three values only: open, connecting or closed; no reconnecting value.
 */
package app.constant

/**
 * The connection state that the SDK shows to the app.
 */
enum class ConnectionState {
    OPEN,
    CONNECTING,
    CLOSED,
}
