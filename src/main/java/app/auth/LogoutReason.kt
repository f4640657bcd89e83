package app.auth

typealias LogoutReason = app.connection.context.LogoutReason
