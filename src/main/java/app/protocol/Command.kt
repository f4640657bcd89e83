package app.protocol

typealias Command = app.core.BaseCommand
