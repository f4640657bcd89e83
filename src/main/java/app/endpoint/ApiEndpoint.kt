/*
 * Each entry keeps a path template. publicUrl returns it as is, and url adds the /sdk prefix for
 * internal calls. For example, USERS_USERID.url(true) is "/sdk/users/%s", and formatted with u1 it
 * becomes "/sdk/users/u1". Callers fill the segments in order: the channel url before the user id
 * in the mute paths, and the channel url before the message id in the translation paths.
 */
package app.endpoint

/**
 * The REST paths of the chat server, relative to the API host. A %s stands for a path segment
 * (channel url, user id, message id), which callers encode and format in.
 */
enum class ApiEndpoint(private val path: String) {
    GROUPCHANNELS_CHANNELURL("/group_channels/%s"),
    GROUPCHANNELS_CHANNELURL_MUTE_USERID("/group_channels/%s/mute/%s"),
    OPENCHANNELS_CHANNELURL("/open_channels/%s"),
    OPENCHANNELS_CHANNELURL_MUTE_USERID("/open_channels/%s/mute/%s"),
    FEEDCHANNELS_CHANNELURL("/feed_channels/%s"),
    GROUPCHANNELS_CHANNELURL_MESSAGES("/group_channels/%s/messages"),
    GROUPCHANNELS_CHANNELURL_MESSAGES_CHANGELOGS("/group_channels/%s/messages/changelogs"),
    GROUPCHANNELS_CHANNELURL_MESSAGES_MESSAGEID_TRANSLATION("/group_channels/%s/messages/%s/translation"),
    GROUPCHANNELS_POLLS_CHANGELOG("/group_channels/%s/polls/changelogs"),
    GROUPCHANNELS_CHANNELURL_MESSAGES_GAP("/group_channels/%s/messages_gap"),
    OPENCHANNELS_CHANNELURL_MESSAGES("/open_channels/%s/messages"),
    OPENCHANNELS_CHANNELURL_MESSAGES_CHANGELOGS("/open_channels/%s/messages/changelogs"),
    OPENCHANNELS_CHANNELURL_MESSAGES_MESSAGEID_TRANSLATION("/open_channels/%s/messages/%s/translation"),
    OPENCHANNELS_POLLS_CHANGELOG("/open_channels/%s/polls/changelogs"),
    OPENCHANNELS_CHANNELURL_MESSAGES_GAP("/open_channels/%s/messages_gap"),
    /**
     * STATISTICS and STORAGE_FILE take no segment and are used without formatting.
     */
    STATISTICS("/statistics"),
    STORAGE_FILE("/storage/file"),
    USERS_USERID("/users/%s"),
    USERS_USERID_MYGROUPCHANNELS("/users/%s/my_group_channels"),
    USERS_USERID_MYGROUPCHANNELS_CHANGELOGS("/users/%s/my_group_channels/changelogs"),
    USERS_USERID_SESSIONKEY("/users/%s/session_key"),
    USERS_USERID_PUSH("/users/%s/push"),
    USERS_USERID_PUSH_GCM("/users/%s/push/gcm"),
    USERS_USERID_PUSHPREFERENCE("/users/%s/push_preference");

    /**
     * The same string as url(false).
     */
    fun publicUrl(): String = path

    /**
     * Calls the SDK makes for itself go under /sdk; the others take the public path.
     */
    fun url(internal: Boolean): String = if (internal) "/sdk$path" else path
}
