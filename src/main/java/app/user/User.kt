/*
 * Builds users from server JSON and writes them back. User holds the profile and metadata, Member
 * adds group membership fields, and RestrictedUser attaches a RestrictionInfo for a ban or mute.
 * Missing fields fall back to defaults instead of failing. Users are equal when their ids match,
 * and update merges a newer copy of the same id into an existing object. The enums map the
 * server's strings for restriction types and member states.
 */
package app.user

import app.concurrency.getBooleanOrDefault
import app.concurrency.getLongOrDefault
import app.concurrency.getObjectOrNull
import app.concurrency.getStringMap
import app.concurrency.getStringOrDefault
import app.concurrency.getStringOrNull
import app.concurrency.toJsonObject
import app.sdk.AppContext
import com.google.gson.JsonObject

/**
 * A user as the server sends it ("user_id", "nickname", "profile_url", "metadata", ...).
 */
open class User(val context: AppContext, json: JsonObject) {
    /**
     * user_id wins, a guest gets its guest_id, and JSON with neither gives an empty id. toJson
     * always writes the id back as user_id.
     */
    var userId: String = json.getStringOrNull("user_id") ?: json.getStringOrDefault("guest_id", "")
        private set

    var nickname: String = json.getStringOrDefault("nickname", "")
        private set

    var profileImageUrl: String = json.getStringOrDefault("profile_url", "")
        private set

    var isActive: Boolean = json.getBooleanOrDefault("is_active", true)
        private set

    var isBlockedByMe: Boolean = json.getBooleanOrDefault("is_blocked_by_me", false)
        private set

    /**
     * Entries with null values are dropped. The map is guarded by its own monitor because update
     * can merge into it while others read it.
     */
    private val _metaData: MutableMap<String, String> = mutableMapOf<String, String>().apply {
        json.getObjectOrNull("metadata")?.getStringMap()?.forEach { (k, v) -> if (v != null) put(k, v) }
    }

    /**
     * Each read returns a copy, so callers never see later merges.
     */
    val metaData: Map<String, String>
        get() = synchronized(_metaData) { _metaData.toMap() }

    /**
     * Takes the profile of a newer copy of the same user (e.g. the sender of a new message).
     */
    open fun update(user: User) {
        // A user with a different id is ignored. Nickname and profile URL are overwritten even
        // when empty, while isActive and isBlockedByMe keep their values.
        if (user.userId != userId) return
        nickname = user.nickname
        profileImageUrl = user.profileImageUrl
        val newMetaData = user.metaData
        // Metadata is merged: new keys are added and existing ones overwritten, but no key is ever
        // removed, and an empty map changes nothing.
        if (newMetaData.isNotEmpty()) {
            synchronized(_metaData) { _metaData.putAll(newMetaData) }
        }
    }

    fun updateBlocked(user: User, blocked: Boolean) {
        if (user.userId == userId) isBlockedByMe = blocked
    }

    open fun toJson(): JsonObject = JsonObject().apply {
        addProperty("user_id", userId)
        addProperty("nickname", nickname)
        addProperty("profile_url", profileImageUrl)
        addProperty("is_active", isActive)
        addProperty("is_blocked_by_me", isBlockedByMe)
        add("metadata", metaData.toJsonObject())
    }

    /**
     * Identity is the id alone, so two users with the same id are equal whatever their profiles.
     * Two users with empty ids are equal too.
     */
    override fun equals(other: Any?): Boolean = other is User && other.userId == userId

    override fun hashCode(): Int = userId.hashCode()

    override fun toString(): String = "User(userId='$userId', nickname='$nickname', profileImageUrl='$profileImageUrl', metaData=$metaData)"
}

/** The signed-in user; the same data as any other user. */
typealias CurrentUser = User

/**
 * A group channel member: the user plus its membership ("state", "is_muted", "role", "push_enabled").
 */
class Member(context: AppContext, json: JsonObject) : User(context, json) {
    /**
     * Matched case-insensitively, and a missing or unknown state becomes NONE.
     */
    private var state: MemberState = MemberState.fromValue(json.getStringOrNull("state"))

    var isMuted: Boolean = json.getBooleanOrDefault("is_muted", false)
        internal set

    var isPushEnabled: Boolean = json.getBooleanOrDefault("push_enabled", true)
        private set

    val role: String = json.getStringOrDefault("role", "none")

    fun getState(): MemberState = state

    fun setState(state: MemberState) {
        this.state = state
    }

    fun setPushEnabled(pushEnabled: Boolean) {
        isPushEnabled = pushEnabled
    }

    override fun toJson(): JsonObject = super.toJson().apply {
        addProperty("state", state.value)
        addProperty("is_muted", isMuted)
        addProperty("push_enabled", isPushEnabled)
        addProperty("role", role)
    }
}

enum class RestrictionType(val value: String) {
    BANNED("banned"),
    MUTED("muted");
}

/**
 * A restriction as the server sends it: "description", "end_at" (ms, -1 for none), optionally
 * "remaining_duration" (ms).
 */
class RestrictionInfo(json: JsonObject, val restrictionType: RestrictionType, val isMuted: Boolean = restrictionType == RestrictionType.MUTED) {
    val description: String? = json.getStringOrNull("description")
    val endAt: Long = json.getLongOrDefault("end_at", -1L)
    /**
     * remaining_duration wins when present. Otherwise the value is computed once, at construction,
     * and is not updated later. Example: end_at 60000 ms after now gives 60000, and no end_at
     * gives -1.
     */
    val remaining: Long = json.getLongOrDefault("remaining_duration", if (endAt > 0) endAt - System.currentTimeMillis() else -1L)

    override fun toString(): String = "RestrictionInfo(type=$restrictionType, isMuted=$isMuted, description=$description, endAt=$endAt, remaining=$remaining)"
}

/** A banned or muted user with the details of the restriction. */
class RestrictedUser(context: AppContext, json: JsonObject, val restrictionType: RestrictionType) : User(context, json) {
    val restrictionInfo: RestrictionInfo = RestrictionInfo(json, restrictionType)
}

enum class MemberState(val value: String) {
    NONE("none"),
    INVITED("invited"),
    JOINED("joined"),
    LEFT("left");

    /**
     * ALL matches every state, JOINED matches only JOINED, and any other filter matches only
     * INVITED.
     */
    fun matches(filter: groupchannel.MemberStateFilter): Boolean = when (filter) {
        groupchannel.MemberStateFilter.ALL -> true
        groupchannel.MemberStateFilter.JOINED -> this == JOINED
        else -> this == INVITED
    }

    companion object {
        fun fromValue(value: String?): MemberState = entries.find { it.value.equals(value, true) } ?: NONE
    }
}

enum class MutedState {
    MUTED,
    UNMUTED;
}

class UnreadMessageCount(val groupChannelCount: Int, val customTypeCounts: Map<String, Int>)
