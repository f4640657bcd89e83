/*
 * Reports a list of group channels or a SendbirdException, and either may be null.
 */
package app.callbacks

import app.error.SendbirdException
import app.groupchannel.GroupChannel

fun interface ChannelListCallback {
    fun onResult(list: List<GroupChannel>?, e: SendbirdException?)
}
