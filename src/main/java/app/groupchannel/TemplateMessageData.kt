/*
 * Template message payload: type, key, string variables, name-keyed lists of simple templates, and
 * container options.
 */
package app.groupchannel

data class TemplateMessageData(
    val type: String,
    val key: String,
    val variables: Map<String, String>,
    val viewVariables: Map<String, List<SimpleTemplateData>>,
    val containerOptions: TemplateContainerOptions
)
