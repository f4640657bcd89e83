/*
 * Maps each stat type's value to a one-element list holding that type; if two types shared a
 * value, associate would keep the last.
 */
package app.concurrency

import stats.StatType

/**
 * The stat types that each service named in the login's app info allows; a service is named by
 * the value of its stat type.
 */
internal object StatTypeRegistry {
    val types: Map<String, Collection<StatType>> = StatType.values().associate { it.value to listOf(it) }
}
