package app.service

typealias Service = app.model.ServiceType
