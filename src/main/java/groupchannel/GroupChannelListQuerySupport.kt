package groupchannel

import app.sdk.AppContext
import app.sdk.SendbirdChatMain

/** The SDK core's context, as a restored query takes it. */
internal val SendbirdChatMain.appContext: AppContext
    get() = context
