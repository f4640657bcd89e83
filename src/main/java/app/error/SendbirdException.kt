package app.error

open class SendbirdException : Exception {
    val code: Int

    constructor(cause: Throwable, code: Int = 0) : super(cause) {
        // A nonzero code wins. With 0, a SendbirdException cause lends its own code, so wrapping
        // one with code 400302 keeps 400302.
        this.code = if (code != 0) code else if (cause is SendbirdException) cause.code else 0
    }

    constructor(message: String?, code: Int = 0) : super(message) {
        // There is no cause to inherit from, so a 0 code stays 0.
        this.code = code
    }

    constructor(message: String?, cause: Throwable?, code: Int) : super(message, cause) {
        this.code = if (code != 0) code else if (cause is SendbirdException) cause.code else 0
    }

    override fun toString(): String {
        return "SendbirdException" + "{" +
                "code=" + code +
                ", message=" + message +
                "}"
    }

    companion object {
        /**
         * @return True if the given code is a session error code.
         */
        fun isSessionError(code: Int): Boolean {
            return code == 400302 ||
                    code == 400309
        }

        /**
         * @return True if the given code is a session error code or a login error code.
         */
        fun isSessionOrLoginError(code: Int): Boolean {
            // True for 400302, 400309, 400300, 400301 and 400310.
            return isSessionError(code) || isLoginError(code)
        }

        /**
         * @return True if the given code is a login error code.
         */
        fun isLoginError(code: Int): Boolean {
            return code == 400310 ||
                    code == 400301 ||
                    code == 400300
        }

        /**
         * @return True if a retry cannot help: a request error (4xxxxx) other than the
         * [RetryableErrorCodes]. Server, network and client-side codes may pass on a retry.
         */
        fun isFatal(code: Int): Boolean {
            return code in 400000..499999 && code !in RetryableErrorCodes.codes
        }
    }
}

/**
 * Login codes plus 400302. Unlike isSessionOrLoginError, 400309 does not count.
 */
internal fun SendbirdException.isAuthFailure(): Boolean =
        SendbirdException.isLoginError(code) ||
                code == 400302
