/*
 * Successful refresh; firstRefresh marks whether it is the first one.
 */
package app.session

data class SessionRefreshed(val firstRefresh: Boolean) : SessionRefreshResult()
