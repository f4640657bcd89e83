package app.connection

typealias DisconnectReason = app.connection.context.LogoutReason
