/*
 * Closed set of outcomes that a session refresh can end with.
 */
package app.session

sealed class SessionRefreshResult
