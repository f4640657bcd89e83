package app.listener

typealias SessionEventListener = app.handler.SessionHandler
