package app.listener

typealias SessionListener = SessionStateListener
