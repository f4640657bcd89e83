package app.session

internal typealias SessionRefresherImpl = SessionRefresher2
