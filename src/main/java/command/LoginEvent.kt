/*
 * Turns a LOGI payload into either LoginSuccess or LoginFailure. LoginSuccess exposes the user id,
 * app info, presence and current user from a LoginInfo built on the parsed JSON. LoginFailure
 * carries a SendbirdException. parse makes the choice in a fixed order: a true "error" flag fails
 * with the server's message and code, then a missing user_id fails, and otherwise a LoginSuccess
 * is built. Building LoginSuccess can itself throw, and parse turns that into a failure as well.
 */
package command

import app.concurrency.getBooleanOrDefault
import app.concurrency.getIntOrDefault
import app.concurrency.getStringOrDefault
import app.error.SendbirdException
import app.sdk.AppContext
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import app.auth.AppInfo
import app.log.LogCategory
import app.log.Logger
import app.auth.LoginInfo
import presence.Presence
import protocol.CommandType
import app.user.CurrentUser

/**
 * LOGI
 */
sealed class LoginEvent(
    context: AppContext,
    payload: String,
) : ReceiveCommand(CommandType.LOGI, payload) {
    class LoginSuccess(context: AppContext, payload: String) : LoginEvent(context, payload) {
        /**
         * LoginInfo is built eagerly in the constructor, so malformed login data fails here,
         * inside the try in parse.
         */
        val connection = LoginInfo(context, json)
        fun getUserId(): String = connection.userId
        fun getAppInfo(): AppInfo = connection.appInfo
        fun getPresence(): Presence = connection.presence
        fun getCurrentUser(): CurrentUser = connection.currentUser

    }

    /**
     * The raw payload is kept even on failure, so the base command still has it.
     */
    class LoginFailure(
        context: AppContext,
        val exception: SendbirdException,
        payload: String,
    ) : LoginEvent(context, payload)

    companion object LoginEventFactory {
        fun parse(context: AppContext, payload: String): LoginEvent {
            // Unparsable or non-object payloads become an empty object; for example "[]" makes
            // asJsonObject throw, leaving {} and ending in the missing user_id failure.
            val json = try {
                JsonParser.parseString(payload).asJsonObject
            } catch (e: Exception) {
                JsonObject()
            }

            Logger.log(LogCategory.CONNECTION, "LOGI RECEIVED: ")
            // The error flag is checked first, so an error payload that also carries user_id still
            // fails.
            if (json.getBooleanOrDefault(key = "error", defaultValue = false)) {
                val message = json.getStringOrDefault(key = "message", defaultValue = "")
                val code = json.getIntOrDefault(key = "code", defaultValue = 0)

                return LoginFailure(context, SendbirdException(message, code), payload)
            } else if (!json.has("user_id")) {
                Logger.log(LogCategory.CONNECTION, "No user_id in the LOGI response")

                return LoginFailure(
                    context,
                    SendbirdException("No user_id in the LOGI response"),
                    payload
                )
            }

            // Any exception thrown while building LoginSuccess is turned into LoginFailure, with
            // the cause wrapped in SendbirdException.
            return try {
                LoginSuccess(context, payload)
            } catch (e: Exception) {
                LoginFailure(context, SendbirdException(e), payload)
            }
        }
    }
}
