package event

internal typealias EventDispatcher = app.event.EventDispatcher
