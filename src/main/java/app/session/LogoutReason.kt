package app.session

typealias LogoutReason = app.connection.context.LogoutReason
