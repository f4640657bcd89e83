/*
 * Internal enum naming the two run modes: foreground and background.
 */
package app.sdk

internal enum class RunMode {
    FOREGROUND, BACKGROUND
}
