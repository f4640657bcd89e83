/*
 * Single-method callback that receives a Response carrying a T.
 */
package app.api

import app.concurrency.Response

fun interface ResultCallback<T> {
    fun onResult(r: Response<T>)
}
