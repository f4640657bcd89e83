/*
 * Binds GenericChannelHandler to GroupChannel, GroupChannelContext and MessageSendingContext, and
 * adds no members of its own.
 */
package app.callbacks

import app.groupchannel.GroupChannel
import app.messagecollection.GroupChannelContext
import app.messagecollection.MessageSendingContext

interface GroupChannelEventHandler : GenericChannelHandler<GroupChannel, GroupChannelContext, MessageSendingContext>
