/*
 * Enumerates four cache modes: none, database only, memory only, both.
 */
package app.datasource

enum class CacheMode {
    NONE,
    DB_ONLY,
    MEMORY_ONLY,
    DB_AND_MEMORY;
}
