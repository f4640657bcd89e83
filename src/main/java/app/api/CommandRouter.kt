package app.api

internal typealias CommandRouter = CommandHandler
