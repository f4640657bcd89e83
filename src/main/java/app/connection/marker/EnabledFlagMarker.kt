/*
 * A ConnectionMarker that holds one Boolean flag, which is visible only inside this module.
 */
package app.connection.marker

import app.connection.base.ConnectionMarker

internal class EnabledFlagMarker(
    internal val flag: Boolean
) : ConnectionMarker
