/*
 * Lists the services a session key can cover, each with its wire value and weight.
 */
package app.model

/**
 * A service a session key is valid for. A higher weight wins when two keys compete.
 */
enum class ServiceType(val value: String, val weight: Int) {
    Chat("chat", 1),
    Feed("feed", 0);

    companion object {
        /**
         * Gives null for a value that matches no service.
         */
        fun fromValue(value: String): ServiceType? = entries.firstOrNull { it.value == value }

        /** The services asked for when none are named. */
        fun defaultList(): List<ServiceType> = listOf(Chat)
    }
}
