/*
 * Sealed base for realtime stats, each carrying a StatType.
 */
package stats


internal sealed class RealtimeStat(
    type: StatType
) : BaseStat(
    type
)
