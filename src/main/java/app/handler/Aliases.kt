package app.handler

typealias CommandHandler = app.event.CommandHandler
typealias CommandSink = app.user.CurrentUserManager
