/*
 * Represents a message carrying one file, built in one of three ways: from JSON, from create
 * params for a new pending send, or as a pending copy of another single-file message into a target
 * channel. The file values sit in private fields set once at construction. Every public getter
 * first consults the create params, then the scheduled params reached through scheduledInfo, and
 * only then those fields. toJson writes the getters' effective values, so a message rebuilt from
 * that JSON, as copy does, holds them as its own fields.
 */
package app.message

import app.broadcast.ChannelManager
import app.concurrency.IdGenerator
import app.concurrency.getArrayOrDefault
import app.concurrency.getBooleanOrDefault
import app.concurrency.getBooleanOrNull
import app.concurrency.getIntOrDefault
import app.concurrency.getObjectOrNull
import app.concurrency.getStringOrDefault
import app.concurrency.putValue
import app.concurrency.toJsonArray
import app.groupchannel.BaseChannel
import app.groupchannel.MessageType
import app.identity.MessageIdGenerator
import app.sdk.AppContext
import app.state.JsonConverter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import app.config.FileMessageCreateParams
import app.config.ScheduledFileMessageCreateParams

class SingleFileMessage : FileMessage {
    private val url: String
    private val requireAuth: Boolean
    private val name: String
    private val size: Int
    private val mimeType: String
    private val thumbnails: List<Thumbnail>
    /**
     * This is null for the JSON and copy constructors. It is also null for a params-built message
     * whose params give no thumbnailSizes, and getThumbnails then returns the empty thumbnails
     * list.
     */
    private val thumbnailSizes: List<Thumbnail>?
    private var params: FileMessageCreateParams? = null

    /**
     * Hidden for messages that came from the server, so only locally built messages expose their
     * create params.
     */
    override fun getParams(): FileMessageCreateParams? {
        // toJson and toString read the params field directly, so they still include params even
        // when this returns null.
        return if (source.isFromServer) null else params
    }

    /**
     * Each file getter prefers create params, then scheduled params, then the value read at
     * construction.
     */
    fun getFileName(): String {
        // For a message built from params with fileName "a.png", this returns "a.png" although the
        // name field is "". If neither params object has a name, the field value is used.
        return params?.fileName
            ?: scheduledParams?.fileName
            ?: name
    }

    fun getFileUrl(): String {
        return params?.fileUrl
            ?: scheduledParams?.fileUrl
            ?: url
    }

    override fun getName(): String = getFileName()
    /**
     * The text is the inherited message field, not the file name.
     */
    override fun getText(): String = message

    /**
     * Reads the field only, and params never change it, so a params-built message reports false.
     */
    fun isRequireAuth(): Boolean = requireAuth

    val scheduledParams: ScheduledFileMessageCreateParams?
        get() = scheduledInfo?.scheduledMessageParams?.let {
            it as? ScheduledFileMessageCreateParams
        }

    /**
     * With no params and no scheduled params, this is the size parsed from JSON, or 0 if it was
     * absent.
     */
    fun getFileSize(): Int {
        return params?.fileSize
            ?: scheduledParams?.fileSize
            ?: size
    }

    fun getThumbnails(): List<Thumbnail> {
        // thumbnailSizes is non-null only for messages built from create params and then replaces
        // the parsed thumbnails.
        return thumbnailSizes ?: thumbnails
    }

    fun getMimeType(): String {
        return params?.mimeType
            ?: scheduledParams?.mimeType
            ?: mimeType
    }

    /**
     * The empty body means a call has no effect on this message.
     */
    override fun onUpdate(ts: String) {}

    /**
     * The copy holds the getters' effective values as plain fields. Any size-only thumbnails come
     * back as ordinary thumbnails, with thumbnailSizes null.
     */
    fun copy(): SingleFileMessage {
        // Captured before rebuilding, then added onto the rebuilt message; matching keys take the
        // copied values.
        val extras = extendedData

        // Rebuilds the message from its own JSON and carries over the extra fields.
        val message = SingleFileMessage(context, channelManager, toJson())

        message.extendedData.putAll(extras)
        return message
    }

    override fun toJson(): JsonObject {
        return super.toJson().apply {
            addProperty("type", MessageType.FILE.value)
            // Written only at the top level. On reading, the file-level key is absent and gives
            // null, so the JSON constructor falls back to this top-level value.
            addProperty("require_auth", requireAuth)
            add("file", JsonObject().apply {
                addProperty("url", getFileUrl())
                addProperty("name", getFileName())
                addProperty("type", getMimeType())
                addProperty("size", getFileSize())
                addProperty("data", data)
            })
            add("thumbnails", getThumbnails().map { it.toJson() }.toJsonArray())
            putValue("params", params?.let { JsonConverter.gson.toJson(it) })
        }
    }

    internal fun toUploadableFileUrlInfo(): UploadableFileUrlInfo? {
        // An empty URL yields null, e.g. a pending message whose params have no fileUrl.
        return if (getFileUrl().isNotEmpty()) {
            // Every value goes through the getters, so a params-built message supplies its params
            // values here rather than its placeholder fields.
            UploadableFileUrlInfo(
                fileUrl = getFileUrl(),
                thumbnails = getThumbnails().map { it.toJson() }.toJsonArray(),
                requireAuth = requireAuth,
                fileSize = getFileSize(),
                fileName = getFileName(),
                mimeType = getMimeType(),
            )
        } else null
    }

    val authenticatedUrl: String
        get() {
            // With requireAuth set, the current access token is appended as an "auth" query
            // parameter; otherwise the URL is unchanged.
            return if (requireAuth) "${getFileUrl()}?auth=${context.accessToken}"
            else getFileUrl()
        }

    override fun toString(): String {
        return super.toString() +
            ", FileMessage(requireAuth=$requireAuth, name='${getFileName()}', size=${getFileSize()}, type='${getMimeType()}', thumbnails=${getThumbnails()}, fileMessageCreateParams=$params)"
    }

    internal constructor(
        context: AppContext,
        channelManager: ChannelManager,
        obj: JsonObject
    ) : super(
        context = context,
        channelManager = channelManager,
        obj = obj,
    ) {
        // Fields come from the nested "file" object when present, else from the top level. A key
        // missing inside "file" takes the default rather than the top-level value, except
        // require_auth, which falls back to the top level.
        val fileObj = obj.getObjectOrNull("file")
        // For {"file":{"url":"u"},"name":"n"}, the name becomes "File", not "n". The nested object
        // exists and lacks "name", so its default wins.
        url = fileObj?.getStringOrDefault("url", "") ?: obj.getStringOrDefault("url", "")
        requireAuth = fileObj?.getBooleanOrNull("require_auth") ?: obj.getBooleanOrDefault("require_auth", false)
        name = fileObj?.getStringOrDefault("name", "File") ?: obj.getStringOrDefault("name", "File")
        size = fileObj?.getIntOrDefault("size", 0) ?: obj.getIntOrDefault("size", 0)
        mimeType = fileObj?.getStringOrDefault("type", "") ?: obj.getStringOrDefault("type", "")
        // A missing or non-object "params" leaves params null.
        params = obj.getObjectOrNull("params")?.let {
            JsonConverter.gson.fromJson(it, FileMessageCreateParams::class.java)
        }
        // Entries may be objects or bare URL strings; anything else is dropped. Each thumbnail
        // takes the message's requireAuth.
        thumbnails = obj.getArrayOrDefault("thumbnails", JsonArray()).mapNotNull {
            when {
                it is JsonObject -> Thumbnail(
                    context = context,
                    obj = it,
                    requireAuth = requireAuth
                )
                it is JsonPrimitive && it.isString -> Thumbnail(
                    context = context,
                    requireAuth = requireAuth,
                    realUrl = it.asString
                )
                else -> null
            }
        }
        // A parsed message never carries size-only thumbnails.
        thumbnailSizes = null
    }

    internal constructor(
        context: AppContext,
        channelManager: ChannelManager,
        channel: BaseChannel,
        params: FileMessageCreateParams
    ) : super(
        context = context,
        channelManager = channelManager,
        channel = channel,
        requestId = IdGenerator.generate(),
        createdAt = System.currentTimeMillis(),
        messageId = MessageIdGenerator.generate(context.appId, channel.getMyRole()),
        messageState = SendingStatus.PENDING
    ) {
        // Placeholders for a pending message; the getters read the real file values from params.
        // The name is "" here, whereas JSON without a name gives "File".
        url = ""
        requireAuth = false
        name = ""
        size = 0
        mimeType = ""
        thumbnails = emptyList()
        // One thumbnail per requested size. requireAuth is already false at this point, so these
        // never need auth.
        thumbnailSizes = params.thumbnailSizes?.map {
            Thumbnail(
                context = context,
                requireAuth = requireAuth,
                maxWidth = it.maxWidth,
                maxHeight = it.maxHeight
            )
        }

        // applyParams is inherited and receives the same object. From here on, the file getters
        // return the params' values wherever they are non-null.
        this.params = params
        applyParams(params)
    }

    internal constructor(
        context: AppContext,
        channelManager: ChannelManager,
        targetChannel: BaseChannel,
        originalMessage: SingleFileMessage
    ) : super(
        context = context,
        channelManager = channelManager,
        channel = targetChannel,
        requestId = IdGenerator.generate(),
        createdAt = System.currentTimeMillis(),
        messageId = MessageIdGenerator.generate(context.appId, targetChannel.getMyRole()),
        messageState = SendingStatus.PENDING,
        fromMessage = originalMessage
    ) {
        // Takes the original's effective values, so values from its params become this message's
        // own fields.
        url = originalMessage.getFileUrl()
        // The flag is carried over unchanged, so the new message's thumbnails and authenticatedUrl
        // behave like the original's.
        requireAuth = originalMessage.requireAuth
        name = originalMessage.getFileName()
        size = originalMessage.getFileSize()
        mimeType = originalMessage.getMimeType()
        // toList makes a separate list, but the Thumbnail objects themselves are shared with the
        // original. Any size-only thumbnails of the original are already included through
        // getThumbnails.
        thumbnails = originalMessage.getThumbnails().toList()
        thumbnailSizes = null
        // Unlike the params constructor, this one makes no applyParams call.
        params = FileMessageCreateParams(originalMessage, null)
    }
}
