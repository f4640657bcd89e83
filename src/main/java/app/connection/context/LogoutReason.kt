/*
 * Reasons a logout starts; LogoutState keeps one and passes it to logout.
 */
package app.connection.context

/**
 * Why a user's connection and session are being ended.
 */
enum class LogoutReason {
    NORMAL,
    EXTERNAL_DISCONNECT,
    LOGI_EXCEPTION,
    WEB_SOCKET_NOT_CONNECTED,
    SESSION_TOKEN_REVOKED,
}
