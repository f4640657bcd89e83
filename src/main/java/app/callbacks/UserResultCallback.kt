/*
 * A single-method callback that delivers a CurrentUser or an exception, and either may be null.
 */
package app.callbacks

import app.error.SendbirdException
import app.user.CurrentUser

fun interface UserResultCallback {
    fun onResult(user: CurrentUser?, e: SendbirdException?)
}
