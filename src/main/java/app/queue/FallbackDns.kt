/*
 * Resolves host names with a primary Dns and retries through a DNS-over-HTTPS resolver only when
 * the primary lookup throws UnknownHostException and useFallback is set. The DoH resolver runs on
 * a bootstrap OkHttpClient. Each lookup writes its outcome to state, so a caller can read
 * afterwards which path answered or where resolution failed. All lookups on an instance share that
 * one field, so it reflects only the most recent call.
 */
package app.queue

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import java.net.InetAddress
import java.net.UnknownHostException
import app.log.Logger

/**
 * DNS that tries a DNS-over-HTTPS fallback when enabled.
 *
 * It's only used when the default DNS failed to resolve a host.
 */
internal class FallbackDns(
    private val useFallback: Boolean,
    private val defaultDns: Dns = Dns.SYSTEM,
    private val bootstrapClient: OkHttpClient = okhttp3.OkHttpClient.Builder().build(),
) : Dns {
    /**
     * Built when the instance is constructed, even if useFallback is false. The bootstrap hosts
     * are literal addresses, so the DoH endpoint can be reached without first resolving its own
     * name.
     */
    private val fallbackDns: DnsOverHttps = DnsOverHttps.Builder()
        .client(bootstrapClient)
        .url("https://dns.google/dns-query".toHttpUrl())
        .bootstrapDnsHosts(
            InetAddress.getByName("8.8.4.4"),
            InetAddress.getByName("8.8.8.8"),
        )
        .build()

    /**
     * Each lookup overwrites this, and it stays NEVER_TRIED until the first call.
     */
    var state: ResolutionState = ResolutionState.NEVER_TRIED
        private set

    /**
     * Make a copy of FallbackDns(bootstrapClient is a copy too).
     */
    fun copy(): FallbackDns =
        FallbackDns(useFallback, defaultDns, bootstrapClient.newBuilder().build())

    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            defaultDns.lookup(hostname).also {
                state = ResolutionState.SUCCEEDED_WITH_DEFAULT_DNS
            }
        } catch (e: UnknownHostException) {
            if (useFallback) {
                Logger.warn("Failed to resolve $hostname using default DNS. Trying fallback DNS.")
                try {
                    fallbackDns.lookup(hostname).also {
                        state = ResolutionState.SUCCEEDED_WITH_FALLBACK_DNS
                    }
                } catch (e: UnknownHostException) {
                    Logger.warn("Failed to resolve $hostname using fallback DNS.")
                    state = ResolutionState.FAILED_AFTER_FALLBACK_DNS
                    throw e
                }
            } else {
                state = ResolutionState.FAILED_AFTER_DEFAULT_DNS
                throw e
            }
        }
    }
}
