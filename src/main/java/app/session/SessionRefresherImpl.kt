/*
 * Renews the session in background tasks. scheduleRefresh queues a RefreshTask on refreshExecutor.
 * When the error code calls for it, the task first asks the app for a new auth token through the
 * session handler. It then gets a new session key through the socket login command or the request
 * API and passes the key to the handler. authToken, lastRefreshedTs and sessionHandler are shared
 * by all tasks, so a token fetched by one task is used by later ones, and a task queued before the
 * last success returns at once. cancelRefresh clears the handler, after which running tasks can no
 * longer deliver keys or results.
 */
package app.session

import app.callbacks.TokenRequestCallback
import app.concurrency.ExecutorFactory
import app.concurrency.LockTimeoutException
import app.concurrency.Response
import app.concurrency.Seconds
import app.concurrency.TimeoutLock
import app.concurrency.getStringListOrDefault
import app.concurrency.getStringOrNull
import app.concurrency.shutdown
import app.concurrency.shutdownNow
import app.concurrency.submit
import app.error.ConnectionRequiredException
import app.error.SendbirdException
import app.handler.SessionHandler
import app.log.Logger
import app.model.ServiceType
import app.request.SessionKeyRequest
import app.sdk.AppContext
import command.LoginCommand
import command.LoginEvent
import command.ReceiveCommand
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicLong

/**
 * authToken and sessionHandler are mutable. A fetched token replaces authToken for every later
 * request, and cancelRefresh sets sessionHandler to null.
 */
internal class SessionRefresherImpl(
    private val appContext: AppContext,
    private var authToken: String?,
    private val expiringSession: Boolean,
    private var sessionHandler: SessionHandler?
) : SessionRefresher {

    /**
     * Every RefreshTask runs on this executor, and its queued count is logged after each task
     * finishes.
     */
    private val refreshExecutor = ExecutorFactory.newTaskExecutor("sr_stq")

    /**
     * Wall-clock time in ms of the last successful key renewal, and 0 before any renewal. A task
     * whose requestTs is older returns SessionRefreshed(firstRefresh = false) without any network
     * work. For example, requestTs 1000 against lastRefreshedTs 1500 skips, while requestTs 1500
     * or 1600 refreshes again, because the comparison is strict.
     */
    private val lastRefreshedTs = AtomicLong(0)

    override fun cancelRefresh(force: Boolean) {
        Logger.debug("destroy session refresher($force)")
        // Cleared first, so tasks that are still running stop sending results, and refreshByApi
        // fails with the destroyed error.
        sessionHandler = null
        refreshExecutor.shutdown(force)
        if (force) {
            shutdownNow(refreshExecutor)
        } else {
            shutdown(refreshExecutor)
        }
    }

    /**
     * Synchronized, so concurrent callers submit one at a time. requestTs must be on the
     * System.currentTimeMillis clock, since the task compares it with lastRefreshedTs. The
     * returned Future completes with the task's result only after the handler has been told.
     */
    @Synchronized
    override fun scheduleRefresh(code: Int, requestTs: Long): Future<SessionRefreshResult> {
        Logger.debug("submitRefreshTask. code: $code, requestTs: $requestTs")
        return submit(refreshExecutor, RefreshTask(code, requestTs))
    }

    override fun toString(): String {
        // Only reports whether a token exists, so the token itself never reaches the logs.
        return "SessionRefresher(hasAuthToken=${!authToken.isNullOrEmpty()}, expiringSession=$expiringSession, lastRefreshedTs=$lastRefreshedTs)"
    }

    /**
     * Inner class, so each task reads and writes the refresher's authToken, lastRefreshedTs and
     * sessionHandler. errorCode is the task's own state and changes as the refresh moves between
     * steps.
     */
    inner class RefreshTask(
        private var errorCode: Int,
        private val requestTs: Long
    ) : Callable<SessionRefreshResult> {

        override fun call(): SessionRefreshResult {
            Logger.debug("update job start")
            val result = refreshSession()

            Logger.debug("refresh session result: $result, queued count: ${refreshExecutor.queuedCount()}")

            // The handler, if it is still set, gets the result on the executor thread before call
            // returns. After cancelRefresh, nobody is told.
            sessionHandler?.onSessionRefreshFinished(result)

            return result
        }

        //region fetch token
        private fun fetchNewToken(): String? {
            // Each fetch uses a fresh lock that waits at most authTokenTimeout.
            val tokenLock: TimeoutLock =
                TimeoutLock("au-ft", Seconds(appContext.timeouts.authTokenTimeout))

            // Separates the two outcomes. A token callback, even one carrying null, means the app
            // answered, while onTokenRequestFailed leaves this false and ends in an error.
            var tokenFetched = false
            var newToken: String? = null

            // the app answers the token request through this callback and unblocks the lock
            val callback = object : TokenRequestCallback {
                // Records the answer and marks it as fetched before releasing the waiting thread.
                override fun onTokenReceived(token: String?) {
                    newToken = token
                    tokenFetched = true
                    tokenLock.release()
                }

                override fun onTokenRequestFailed() {
                    tokenLock.release()
                }
            }

            Logger.debug("request for new token")
            // If the handler has been cleared, no callback ever fires and await() runs until
            // authTokenTimeout expires.
            sessionHandler?.fetchNewToken(callback)

            try {
                Logger.debug("waiting for new token")
                tokenLock.await()
            } catch (e: LockTimeoutException) {
                // A timeout becomes code 800500, and any other failure during the wait becomes
                // 800502. refreshSession turns either one into a RefreshError without retrying.
                throw SendbirdException(
                    "Timeout on getting new token.",
                    800500
                )
            } catch (e: Exception) {
                throw SendbirdException(
                    "Interrupted on getting new token.",
                    800502
                )
            } finally {
                // Closed on every path, including the timeout, before the result is examined.
                tokenLock.close()
            }

            Logger.debug("fetch token success : $tokenFetched")
            Logger.verbose("token : ${if (newToken == null) "null" else "***"}")

            // Reached when onTokenRequestFailed released the lock without setting tokenFetched.
            // The result is code 800500.
            if (!tokenFetched) {
                throw SendbirdException(
                    "Failed to get access token.",
                    800500
                )
            }

            // A null here means the app answered but gave no token. refreshSession reports that as
            // a declined refresh, not as a retryable error.
            return newToken
        }
        //endregion

        fun isKeyExpired(): Boolean {
            return errorCode == 400309
        }

        fun isTokenExpired(): Boolean {
            return errorCode == 400302
        }

        fun isExpired(): Boolean {
            return isKeyExpired() || isTokenExpired()
        }

        /**
         * Runs as a small state machine over errorCode: 400302 means the session token must be
         * fetched first, 400309 means only the session key must be renewed. A fetched token moves
         * the state to 400309, and a renewed key resets it to 0.
         */
        fun refreshSession(): SessionRefreshResult {
            // errors requiring full connection
            if (SendbirdException.isLoginError(errorCode)) {
                // Login error codes end the refresh at once with RefreshFailure. 400300 and 400301
                // get their own messages, and every other login code gets the revoked message.
                Logger.debug("Revoked error code. $errorCode")
                var message = "Session token has been revoked"
                when (errorCode) {
                    400300 ->
                        message = "User has been deactivated"
                    400301 ->
                        message = "User is not found"
                }
                return RefreshFailure(SendbirdException(message, errorCode))
            }

            // already refreshed after this request was made
            if (requestTs < lastRefreshedTs.get()) {
                Logger.debug("already refreshed.")
                return SessionRefreshed(firstRefresh = false)
            }

            // If no auth token set. (guest login)
            if (authToken.isNullOrEmpty()) {
                // Without an auth token there is nothing to fetch, so the state jumps straight to
                // key renewal.
                Logger.debug("guest login.")
                errorCode = 400309
            }

            //region making multiple attempts to update the session

            var retryCount = 0
            var tokenRefreshed = false

            // 1. get new session token and 2. get new session key and login
            while (retryCount < 3) {
                retryCount++

                Logger.debug("retryCount : $retryCount,  tokenExpired : ${isTokenExpired()}, keyExpired : ${isKeyExpired()}")

                // token refresh is required so fetch the token first
                if (isTokenExpired()) {
                    // A failed fetch ends the refresh with RefreshError instead of spending
                    // another pass.
                    val token = try {
                        fetchNewToken()
                    } catch (e: SendbirdException) {
                        Logger.debug("fetch token exception: $e")
                        return RefreshError(e)
                    }

                    if (token == null) {
                        Logger.info("App declined to refresh the session")
                        return RefreshFailure(
                            SendbirdException(
                                "App declined to refresh the session",
                                800500
                            )
                        )
                    }

                    // The new token is kept on the refresher, so refreshByLogi, refreshByApi and
                    // later tasks all send it. tokenRefreshed records that this task supplied the
                    // token.
                    authToken = token
                    errorCode = 400309
                    tokenRefreshed = true

                    Logger.info("token refresh done")
                }

                // refresh session key with new token
                if (!isKeyExpired()) {
                    continue
                }
                try {
                    val refreshResult = refreshByBestChannel()
                    Logger.debug("refresh done: $refreshResult")

                    // A missing key, or a handler that was cleared or rejected the key, counts as
                    // failure even though nothing was thrown.
                    val sessionRefreshed = refreshResult
                        ?.let { sessionHandler?.setSessionKey(it) }
                        ?: false

                    if (!sessionRefreshed) {
                        Logger.debug("Session refreshed without exception, but failed to refresh with the new key. (Failed to get key or services are empty.)")
                        return RefreshError(
                            SendbirdException(
                                "Session refreshed without exception, but failed to refresh with the new key. (Failed to get key or services are empty.)",
                                800502
                            )
                        )
                    }

                    // On success, markRefreshed clears errorCode and stamps lastRefreshedTs, and
                    // the break below leaves the loop.
                    markRefreshed()

                } catch (e: SendbirdException) {
                    Logger.error("refresh exception: $e")

                    // Example: renewal fails with 400302, so errorCode becomes 400302 and the next
                    // pass fetches a token before renewing the key again.
                    if (SendbirdException.isSessionError(e.code)) {
                        errorCode = e.code
                        // The server rejected a token that the app has just supplied. Fetching
                        // again would only repeat the same answer, so this stops instead of
                        // retrying.
                        if (tokenRefreshed && isTokenExpired()) {
                            Logger.debug("Invalid token passed on from SessionHandler.onSessionTokenRequired().")
                            return RefreshError(
                                SendbirdException(
                                    "Invalid token passed on from SessionHandler.onSessionTokenRequired().",
                                    800502
                                )
                            )
                        }
                        // A session error code replaces errorCode, so the next pass takes
                        // whichever step that code calls for.
                        continue
                    } else if (SendbirdException.isLoginError(e.code)) {
                        // if errors requiring full connection
                        Logger.debug("Invalid token passed on from SessionHandler.onSessionTokenRequired().")
                        return RefreshFailure(e)
                    } else {
                        // for online retry
                        continue
                    }
                }
                // Only the success path reaches this break. Every failure either returns or
                // continues.
                break
            }

            // Reaching this point with an expiry code still set means every attempt failed. A
            // successful markRefreshed() would have cleared the code.
            if (retryCount >= 3 && isExpired()) {
                // Example: three passes that each throw an error that is neither a session nor a
                // login error leave errorCode at 400309 and retryCount at 3. The result is then
                // this error with code 800502.
                Logger.debug("Max retry for updating session key has exceeded.")
                return RefreshError(
                    SendbirdException(
                        "Max retry for updating session key has exceeded.",
                        800502
                    )
                )
            }
            //endregion

            // notify refreshed
            return SessionRefreshed(firstRefresh = true)
        }

        /**
         * Gets a new key through the request queue and blocks this thread until the response
         * arrives. It needs a current user and a live handler. It returns null when the response
         * has no "key", and otherwise the key with the services the response lists.
         */
        @Throws(SendbirdException::class)
        fun refreshByApi(): SessionKeyInfo? {
            try {
                Logger.debug("refreshing by api")
                val me = appContext.currentUser
                    ?: throw ConnectionRequiredException("currentUser is not set when trying to refresh the session.")

                // the handler is cleared once the refresher has been destroyed
                val servicesToSend = sessionHandler?.getServices()
                    ?: throw SendbirdException("Session refresher has been destroyed.(user logged out)", 800502)

                val keyRequest = SessionKeyRequest(
                    appContext.appId,
                    authToken,
                    servicesToSend,
                    expiringSession,
                    me
                )

                val response = appContext.requestQueue.sendSessionKeyRequest(keyRequest)
                when (response) {
                    is Response.Success -> {
                        Logger.debug("refresh sessionKey by API succeeded")
                        Logger.verbose("refresh sessionKey by API succeeded : ${response.value}")
                        val responseJson = response.value
                        val sessionKey = responseJson.getStringOrNull("key")

                        if (sessionKey == null) {
                            return null
                        } else {
                            val supportedServices = mutableListOf<ServiceType>()
                            // Service names that ServiceType does not recognise are dropped, not
                            // treated as an error.
                            responseJson.getStringListOrDefault("services", emptyList())
                                .forEach { serviceName ->
                                    ServiceType.fromValue(serviceName)
                                        ?.let { supportedServices.add(it) }
                                }
                            return SessionKeyInfo(
                                sessionKey,
                                supportedServices
                            )
                        }
                    }
                    is Response.Failure -> {
                        Logger.debug("refresh sessionKey by API failed : $response")
                        // The failure's own exception is rethrown unchanged, so its code still
                        // drives the checks in refreshSession.
                        throw response.error
                    }
                }
            } catch (e: Exception) {
                // Every failure leaves this method as a SendbirdException, so the code checks in
                // refreshSession also apply to unexpected exceptions, which get 800502.
                throw if (e is SendbirdException) e else SendbirdException(
                    e.message,
                    800502
                )
            }
        }

        /**
         * Sends the login command with the current token over the socket and waits up to
         * logiTimeout for the callback. A LoginFailure rethrows its exception, and a LoginSuccess
         * yields the key with the connection's services.
         */
        @Throws(SendbirdException::class)
        fun refreshByLogi(): SessionKeyInfo? {
            val logiCommand = LoginCommand(authToken, expiringSession)
            Logger.debug("logiCommand : $logiCommand")

            var logiResponse: ReceiveCommand? = null
            val responseLock =
                TimeoutLock("sr-rskbl", Seconds(appContext.timeouts.logiTimeout))
            // The callback releases the lock on success and on failure alike, so a failed command
            // ends the wait at once instead of running into the timeout.
            appContext.requestQueue.sendCommand(true, logiCommand) { r ->
                if (r is Response.Success) {
                    // A failed response leaves logiResponse null, and that surfaces below as the
                    // no-response error.
                    logiResponse = r.value
                }
                responseLock.release()
            }

            try {
                responseLock.await()
            } catch (e: LockTimeoutException) {
                // Both wait failures use 800502, so refreshByBestChannel falls back to the API
                // unless it counts that code as a session or login error.
                throw SendbirdException(
                    "Timed out on receiving new session key.",
                    800502
                )
            } catch (e: InterruptedException) {
                throw SendbirdException(
                    "Interrupted on receiving new session key.",
                    800502
                )
            } finally {
                responseLock.close()
            }

            Logger.debug("logiResponse : $logiResponse")

            (logiResponse as? LoginEvent)?.let {
                when (it) {
                    is LoginEvent.LoginFailure -> {
                        val e = it.exception
                        Logger.debug("received error in LOGI response. $e")
                        throw e
                    }
                    is LoginEvent.LoginSuccess -> {
                        val info = it.connection
                        // A successful login without a session key yields null, which
                        // refreshSession treats as a failed renewal.
                        val sessionKey = info.sessionKey ?: return null
                        val services = info.services.toList()
                        return SessionKeyInfo(
                            sessionKey,
                            services
                        )
                    }
                }
            } ?: throw SendbirdException(
                "Didn't receive any response on session key.",
                800502
            )
        }

        // should be called right after getting the sessionKey
        private fun markRefreshed() {
            // Resetting errorCode makes isExpired() false, which is how refreshSession tells
            // success from exhausted retries.
            errorCode = 0
            // Set after errorCode is cleared. A task queued before this moment then sees an older
            // requestTs and skips its own refresh.
            lastRefreshedTs.set(System.currentTimeMillis())
            Logger.info("refreshed on : ${lastRefreshedTs.get()}")
        }

        @Throws(SendbirdException::class)
        fun refreshByBestChannel(): SessionKeyInfo? {
            // The channel follows the connection state at this moment. When offline, the task goes
            // straight to the API. When online, it tries the login command first.
            val isOnline = appContext.isConnected.get()
            Logger.debug("connected : $isOnline")
            return if (isOnline) {
                try {
                    refreshByLogi()
                } catch (e: SendbirdException) {
                    // Session and login errors are passed up so refreshSession can switch to a
                    // token fetch or stop. Any other LOGI failure falls back to the API.
                    if (SendbirdException.isSessionOrLoginError(e.code)) {//force fail
                        throw e
                    }
                    Logger.debug("refreshed by LOGI exception : ${Logger.stackTrace(e)}")
                    refreshByApi()
                }
            } else refreshByApi()
        }
    }
}
