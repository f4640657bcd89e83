/*
 * A stateless singleton ConnectionMarker that carries no data and has no behavior of its own.
 */
package app.connection.marker

import app.connection.base.ConnectionMarker

internal object DefaultConnectMarker: ConnectionMarker
