/*
 * Subclasses must implement the typing-users callback, while the total-count and unread-count
 * callbacks default to empty bodies.
 */
package app.callbacks

import app.user.CurrentUser
import app.user.UnreadMessageCount

abstract class UnreadCountHandler {
    abstract fun onTypingUsersChanged(typingUsers: List<CurrentUser>)
    open fun onTotalCountChanged(unreadGroupChannelCount: Int, totalCountByCustomType: Map<String, Int>) {}
    open fun onUnreadCountChanged(unreadMessageCount: UnreadMessageCount) {}
}
