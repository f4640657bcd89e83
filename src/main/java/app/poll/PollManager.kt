package app.poll

/**
 * What polls are built with (Poll.fromJson): the request side of the polls, which the message
 * handler or the notification manager stands for. Poll itself keeps no reference to it.
 */
typealias PollManager = Any
