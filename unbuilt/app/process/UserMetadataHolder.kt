/*
 * Holds a UserMetadata in a public val and implements UserMetadataProvider.
 */
package app.process

import app.metadata.UserMetadata
import app.provider.UserMetadataProvider

internal class UserMetadataHolder(val userMetadata: UserMetadata): UserMetadataProvider
