/*
 * Upsert policy enum whose only value is CACHE_AND_REPLACE_BY_API.
 */
package app.messagecollection

enum class UpsertPolicy {

    CACHE_AND_REPLACE_BY_API

}
