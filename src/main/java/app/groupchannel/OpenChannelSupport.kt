package app.groupchannel

import app.chat.ChatClient
import app.constant.ConnectionState
import app.sdk.SendbirdChatMain

/** The SDK core behind the facade, as the open-channel cache reaches it. */
internal fun ChatClient.main(): SendbirdChatMain = chatMain

internal fun SendbirdChatMain.state(): ConnectionState = connectionState

/** Open channels can be (re-)entered only over an open connection. */
internal fun ConnectionState.canEnterChannels(): Boolean = this == ConnectionState.OPEN
