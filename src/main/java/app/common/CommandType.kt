package app.common

typealias CommandType = protocol.CommandType
