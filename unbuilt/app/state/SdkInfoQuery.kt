/*
 * Assembles the SDK info query as key=value pairs joined by "&", in this order: main SDK info,
 * platform, OS version, optional extension SDK info, then extra parameters.
 */
package app.state

import app.client.ChatClient
import app.sdk.BaseFileMessage
import app.sdk.Platform
import app.sdk.SdkProduct

/** Builds the SDK info query string. */
internal class SdkInfoQuery {
    private val mainSdkInfo: BaseFileMessage =
        BaseFileMessage(SdkProduct.CHAT, Platform.ANDROID, ChatClient.getVersion())
    private val extensionSdkInfos = mutableMapOf<SdkProduct, BaseFileMessage>()
    private val platform = "android"
    private val osVersion: String = ChatClient.getAndroidSdkVersion()
    private val extraParams = LinkedHashMap<String, String>()

    fun buildQueryString(): String {
        val query = mutableListOf<Pair<String, String>>().apply {
            add("main_sdk_info" to mainSdkInfo.toString())
            add("device_os_platform" to platform)
            add("os_version" to osVersion)
            if (extensionSdkInfos.isNotEmpty()) {
                // Extension entries are joined by commas into one value, so several extensions
                // still yield a single extension_sdk_info pair.
                val extensionSdkInfoString = extensionSdkInfos.values.joinToString(separator = ",") {
                    it.toString()
                }
                add("extension_sdk_info" to extensionSdkInfoString)
            }
            // Extras follow in insertion order, which the LinkedHashMap keeps.
            addAll(extraParams.toList())
        }
        // With no extensions or extras, exactly three pairs result: main_sdk_info,
        // device_os_platform=android and os_version.
        return query.joinToString("&") { "${it.first}=${it.second}" }
    }
}
