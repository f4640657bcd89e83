package request

internal typealias ApiRequest = app.request.ApiRequest
internal typealias CommandFactory = app.protocol.CommandFactory
