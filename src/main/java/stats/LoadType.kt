/*
 * Enumerates the kinds of message loading and sync passes.
 */
package stats

enum class LoadType {
    INITIAL_LOAD,
    LOAD_NEXT,
    LOAD_PREV,
    BACK_SYNC,
    CHANNEL_BACK_SYNC,
    CHANNEL_CHANGE_LOG_SYNC,
    GAP_CHECK;
}
