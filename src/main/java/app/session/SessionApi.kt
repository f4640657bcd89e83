/*
 * Joins the session interface and command handling into one type.
 */
package app.session

import app.sdk.SessionInterface
import app.event.CommandHandler

interface SessionApi : SessionInterface, CommandHandler
