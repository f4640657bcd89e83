package app.dispatch

typealias Command = app.core.BaseCommand
internal typealias CommandFactory = app.protocol.CommandFactory
