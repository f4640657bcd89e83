package app.handler

typealias CommandHandler = app.event.CommandHandler
