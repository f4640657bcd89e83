/*
 * Single-method factory that builds the cache database from init params.
 */
package app.di

import app.config.InitParams
import app.datasource.CacheDatabase

internal fun interface DbProvider {
    fun createDb(initParams: InitParams): CacheDatabase
}
