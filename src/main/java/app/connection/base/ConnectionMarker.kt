package app.connection.base

/**
 * Marks the connection marker types.
 */
interface ConnectionMarker
