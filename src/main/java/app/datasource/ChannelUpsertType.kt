package app.datasource

/**
 * In upsertChannel, DB also refreshes memory for URLs already cached.
 */
enum class ChannelUpsertType {
    /**
     * Upsert only to in-memory cache
     */
    MEMORY,

    /**
     * Upsert only to in-DB cache
     */
    DB,

    /**
     * Upsert to both in-memory cache and in-DB cache
     */
    MEMORY_AND_DB
}
