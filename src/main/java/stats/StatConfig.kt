/*
 * Holds the limits for one group of stats: a minimum stat count, a minimum interval and a request
 * delay range in seconds, a cap on stats per request, and a lower threshold. Each limit has a base
 * value, taken from defaults or JSON and replaceable through copyFrom, plus a nullable override.
 * Every getter and matching property returns the override when it is non-null and the base value
 * otherwise. Equality, hashing and copying use only the base values.
 */
package stats

import app.concurrency.getIntOrDefault
import app.concurrency.getLongOrDefault
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit

/**
 * Configurations for specific types of stats.
 */
internal class StatConfig(
    private var baseMinStatCount: Int = 100,
    private var baseMinIntervalSec: Long = TimeUnit.HOURS.toSeconds(3),
    private var baseMaxStatCountPerRequest: Int = 1000,
    private var baseLowerThreshold: Int = 10,
    private var baseRequestDelayRangeSec: Long = TimeUnit.MINUTES.toSeconds(3)
) {
    private var minStatCountOverride: Int? = null
    private var minIntervalSecOverride: Long? = null
    private var maxStatCountPerRequestOverride: Int? = null
    private var lowerThresholdOverride: Int? = null
    private var requestDelayRangeSecOverride: Long? = null

    /**
     * Reads each base value from the JSON key shown, passing the same fallbacks as the primary
     * constructor's defaults, e.g. 10800 seconds for min_interval and 180 for request_delay_range;
     * JSON numbers are stored as seconds unchanged.
     */
    constructor(json: JsonObject) : this(
        baseMinStatCount = json.getIntOrDefault("min_stat_count", 100),
        baseMinIntervalSec = json.getLongOrDefault("min_interval", TimeUnit.HOURS.toSeconds(3)),
        baseMaxStatCountPerRequest = json.getIntOrDefault("max_stat_count_per_request", 1000),
        baseLowerThreshold = json.getIntOrDefault("lower_threshold", 10),
        baseRequestDelayRangeSec = json.getLongOrDefault("request_delay_range", TimeUnit.MINUTES.toSeconds(3)),
    )

    fun getLowerThreshold(): Int = lowerThresholdOverride ?: baseLowerThreshold

    fun getMinStatCount(): Int = minStatCountOverride ?: baseMinStatCount

    fun getMinIntervalSec(): Long = minIntervalSecOverride ?: baseMinIntervalSec

    fun getMaxStatCountPerRequest(): Int = maxStatCountPerRequestOverride ?: baseMaxStatCountPerRequest

    fun getRequestDelayRangeSec(): Long = requestDelayRangeSecOverride ?: baseRequestDelayRangeSec

    /**
     * JvmName keeps each property getter from clashing on the JVM with the explicit function of
     * the same signature, such as getLowerThreshold().
     */
    @get:JvmName("lowerThresholdValue") val lowerThreshold: Int get() = getLowerThreshold()
    @get:JvmName("minStatCountValue") val minStatCount: Int get() = getMinStatCount()
    @get:JvmName("minIntervalSecValue") val minIntervalSec: Long get() = getMinIntervalSec()
    @get:JvmName("maxStatCountPerRequestValue") val maxStatCountPerRequest: Int get() = getMaxStatCountPerRequest()
    @get:JvmName("requestDelayRangeSecValue") val requestDelayRangeSec: Long get() = getRequestDelayRangeSec()

    /**
     * Overwrites the five base values with the other config's and returns this for chaining;
     * overrides on either side are untouched, so a set override still wins over a copied value.
     */
    fun copyFrom(statConfig: StatConfig): StatConfig {
        baseMinStatCount = statConfig.baseMinStatCount
        baseMinIntervalSec = statConfig.baseMinIntervalSec
        baseMaxStatCountPerRequest = statConfig.baseMaxStatCountPerRequest
        baseLowerThreshold = statConfig.baseLowerThreshold
        baseRequestDelayRangeSec = statConfig.baseRequestDelayRangeSec
        return this
    }

    override fun toString(): String =
        "StatConfig(minStatCount=${getMinStatCount()}, minIntervalSec=${getMinIntervalSec()}, " +
            "maxStatCountPerRequest=${getMaxStatCountPerRequest()}, lowerThreshold=${getLowerThreshold()}, " +
            "requestDelayRangeSec=${getRequestDelayRangeSec()})"

    /**
     * Configs with equal base values are equal even when their overrides differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StatConfig) return false
        if (baseMinStatCount != other.baseMinStatCount) return false
        if (baseMinIntervalSec != other.baseMinIntervalSec) return false
        if (baseMaxStatCountPerRequest != other.baseMaxStatCountPerRequest) return false
        if (baseLowerThreshold != other.baseLowerThreshold) return false
        return baseRequestDelayRangeSec == other.baseRequestDelayRangeSec
    }

    /**
     * Folds the five base hashes with the multiply-by-31 step; since copyFrom mutates these
     * fields, the hash changes after a copy.
     */
    override fun hashCode(): Int {
        var result = baseMinStatCount.hashCode()
        result = result * 31 + baseMinIntervalSec.hashCode()
        result = result * 31 + baseMaxStatCountPerRequest.hashCode()
        result = result * 31 + baseLowerThreshold.hashCode()
        result = result * 31 + baseRequestDelayRangeSec.hashCode()
        return result
    }
}
