/*
 * Defines the stat base type and its two abstract families. Equality, hashing and text all go
 * through the Gson tree of the object, so two stats are equal only when every serialized field, ts
 * included, matches.
 */
package stats

import app.state.JsonConverter
import com.google.gson.JsonObject

/**
 * One stat entry. Stats are stored and uploaded as their Gson JSON, whose "type" field is read
 * back to pick the concrete class.
 */
internal abstract class BaseStat(val type: StatType) {
    /**
     * Set when the object is created, in milliseconds.
     */
    val ts: Long = System.currentTimeMillis()

    fun toJson(): JsonObject = JsonConverter.gson.toJsonTree(this).asJsonObject

    override fun equals(other: Any?): Boolean = other is BaseStat && toJson() == other.toJson()

    override fun hashCode(): Int = toJson().hashCode()

    override fun toString(): String = toJson().toString()
}

/**
 * Stats that are batched and sent with the default config.
 */
internal abstract class DefaultStat(type: StatType) : BaseStat(type)

/**
 * One record per key and day: a new stat with the same key is merged into the stored one.
 */
internal abstract class DailyRecordStat(type: StatType) : BaseStat(type) {
    abstract val key: String

    abstract fun update(newStat: DailyRecordStat): DailyRecordStat
}
