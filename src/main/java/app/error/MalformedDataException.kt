/*
 * Malformed-data error whose fixed code falls outside the fatal 4xxxxx range.
 */
package app.error

internal class MalformedDataException(additionalMessage: String, cause: Throwable? = null) :
        SendbirdException("Malformed data. " + additionalMessage,
                cause,
                800130)
