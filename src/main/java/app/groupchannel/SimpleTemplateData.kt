/*
 * A template key with its string variables, used in TemplateMessageData's view variables.
 */
package app.groupchannel

data class SimpleTemplateData(
    val key: String,
    val variables: Map<String, String>
)
