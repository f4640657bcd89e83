/*
 * Names the three stat groups; value keys server-sent configs.
 */
package stats

enum class StatConfigType(val value: String) {
    DEFAULT("default"),
    DAILY("daily"),
    REALTIME("realtime");

    companion object
}
