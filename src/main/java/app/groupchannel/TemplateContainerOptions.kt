/*
 * Three display toggles for a template container, each defaulting to true.
 */
package app.groupchannel

data class TemplateContainerOptions(
    val profile: Boolean = true,
    val time: Boolean = true,
    val nickname: Boolean = true

)
