/*
 * Single-method factory building an ApiClient from context, base URL and stats manager.
 */
package app.di

import app.api.ApiClient
import app.sdk.AppContext
import stats.StatsManager

internal fun interface ApiClientProvider {
    fun createApiClient(
        context: AppContext,
        baseUrl: String,
        statsManager: StatsManager
    ): ApiClient
}
