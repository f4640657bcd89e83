/*
 * Fixes GenericChannelHandler's type parameters to FeedChannel, FeedChannelContext and
 * NotificationContext, and adds no members.
 */
package app.callbacks

import app.groupchannel.FeedChannel
import app.messagecollection.FeedChannelContext
import app.messagecollection.NotificationContext

interface FeedChannelEventHandler : GenericChannelHandler<FeedChannel, FeedChannelContext, NotificationContext>
