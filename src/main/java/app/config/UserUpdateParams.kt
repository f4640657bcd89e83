/*
 * Collects a user update made of an optional nickname and a profile image that is either a URL or
 * a file. Both are kept in one Either, so setting one replaces the other. copy builds a new
 * instance and resolves the image pair through ValueResolver.
 */
package app.config

import app.concurrency.Either
import app.concurrency.ValueResolver
import java.io.File

class UserUpdateParams {
    var nickname: String? = null
    internal var profileImage: Either<String, File>? = null
        private set

    var profileImageUrl: String?
        get() = profileImage?.left()
        set(value) {
            // Assigning null clears profileImage, so it also drops any file set earlier.
            profileImage = value?.let { Either.Success(it) }
        }

    var profileImageFile: File?
        get() = profileImage?.right()
        set(value) {
            profileImage = value?.let { Either.Failure(it) }
        }

    fun copy(
        nickname: String? = this.nickname,
        profileImageUrl: String? = this.profileImageUrl,
        profileImageFile: File? = this.profileImageFile
    ) = UserUpdateParams().also {
        it.nickname = nickname
        // Both setters write profileImage, so if both values resolve non-null, the URL is assigned
        // last and wins.
        val (resolvedProfileImageFile, resolvedProfileImageUrl) = ValueResolver.resolve(
            this.profileImageFile,
            profileImageFile,
            this.profileImageUrl,
            profileImageUrl
        )
        if (resolvedProfileImageFile != null) {
            it.profileImageFile = resolvedProfileImageFile
        }
        if (resolvedProfileImageUrl != null) {
            it.profileImageUrl = resolvedProfileImageUrl
        }
    }

    override fun toString(): String {
        return "UserUpdateParams(nickname=$nickname, profileImageUrl=$profileImageUrl, profileImageFile=$profileImageFile)"
    }
}
