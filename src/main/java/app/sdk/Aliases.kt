package app.sdk

internal typealias ChatMain = SendbirdChatMain
typealias SessionKeyProvider = SessionInterface
