/*
 * Delivers a non-null PollResult together with a nullable SendbirdException.
 */
package app.callbacks

import app.error.SendbirdException
import app.pollresult.PollResult

interface ResultCallback {
    fun onResult(pollResult: PollResult, e: SendbirdException?)
}
