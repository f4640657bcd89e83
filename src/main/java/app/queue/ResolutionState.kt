/*
 * Lists whether host resolution was tried, and whether the default or the fallback DNS succeeded
 * or failed.
 */
package app.queue

/**
 * How the host of a connection was resolved.
 */
enum class ResolutionState {
    NEVER_TRIED,
    SUCCEEDED_WITH_DEFAULT_DNS,
    SUCCEEDED_WITH_FALLBACK_DNS,
    FAILED_AFTER_DEFAULT_DNS,
    FAILED_AFTER_FALLBACK_DNS,
}
