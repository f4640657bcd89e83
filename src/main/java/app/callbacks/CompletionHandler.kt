package app.callbacks

import app.error.SendbirdException

/**
 * onStart and onResult must be implemented. onError and onComplete do nothing unless overridden.
 */
abstract class CompletionHandler {
    /**
     * Called right before the requested action starts.
     */
    abstract fun onStart()

    /**
     * Called when an exception occurs during the action.
     *
     * @param sendbirdException A [SendbirdException].
     */
    open fun onError(sendbirdException: SendbirdException) {}

    /**
     * Called when the requested action completes.
     */
    open fun onComplete() {}

    /**
     * Called with the result of the action.
     *
     * @param event A [TokenRequestCallback].
     */
    abstract fun onResult(event: TokenRequestCallback)
}
