/*
 * Pairs each scope with a name and a short prefix, and prepends that prefix to strings.
 */
package app.sdk

internal enum class ScopeTag(private val key: String, private val shortCut: String) {
    None("none", ""),

    Core("core", "c"),

    UIKit("sb_uikit", "u");

    /**
     * For example, Core.getValue("x") gives "cx", while None returns "x" unchanged.
     */
    fun getValue(value: String): String {
        return shortCut + value
    }

    companion object
}
