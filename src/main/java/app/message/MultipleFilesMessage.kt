/*
 * A file message holding several FileItems. It is built either from JSON or from
 * MultipleFilesMessageCreateParams, in which case it starts PENDING for sending. toJson writes the
 * files, the params and an explicit multiple-files flag, so parsing that output rebuilds this
 * class. copy depends on that round trip.
 */
package app.message

import app.broadcast.ChannelManager
import app.concurrency.IdGenerator
import app.concurrency.getObjectListOrDefault
import app.concurrency.getObjectOrNull
import app.concurrency.putCollectionIfNotEmpty
import app.concurrency.putValue
import app.groupchannel.BaseChannel
import app.message.send.MessageType
import app.sdk.AppContext
import app.state.JsonConverter
import app.identity.MessageIdGenerator
import app.config.MultipleFilesMessageCreateParams
import com.google.gson.JsonObject

class MultipleFilesMessage : FileMessage {

    private val files = mutableListOf<FileItem>()

    /**
     * parse from JSON
     */
    internal constructor(context: AppContext, channelManager: ChannelManager, obj: JsonObject) : super(context, channelManager, obj) {
        // A missing "files" key gives an empty list.
        val files = getObjectListOrDefault(obj, "files", emptyList()).map { FileItem(context, it) }
        this.files.addAll(files)

        // Params are read back from a JSON object through Gson. If the key is absent, params is
        // null.
        params = getObjectOrNull(obj, "params")?.let {
            JsonConverter.gson.fromJson(it, MultipleFilesMessageCreateParams::class.java)
        }
    }

    /**
     * Property initializers run before either constructor body, so this null is set first and then
     * overwritten by the body.
     */
    private var params: MultipleFilesMessageCreateParams? = null

    /**
     * create for sending
     */
    internal constructor(context: AppContext, channelManager: ChannelManager, channel: BaseChannel, params: MultipleFilesMessageCreateParams) : super(
        context,
        channelManager,
        channel,
        IdGenerator.generate(),
        System.currentTimeMillis(),
        MessageIdGenerator.generate(context.appId, channel.url),
        SendingStatus.PENDING
    ) {
        this.params = params
        applyParams(params)
    }

    override fun toJson(): JsonObject {
        return super.toJson().also {
            it.addProperty("type", MessageType.FILE_MESSAGE.value)
            // Written so that createFromMessageType rebuilds this as a MultipleFilesMessage even when it
            // holds a single file.
            it.addProperty("is_multiple_files_message", true)
            // "files" is left out when empty. The parsing constructor then reads the missing key
            // back as an empty list.
            it.putCollectionIfNotEmpty("files", getFiles().map { it.toJson() })

            val params = this.params
            it.putValue("params", if (params != null) JsonConverter.gson.toJson(params) else null)
        }
    }

    fun copy(): MultipleFilesMessage {
        // The copy is rebuilt from toJson through the parsing constructor, so it gets new FileItem
        // objects. extendedData entries are then carried over separately.
        val copy = MultipleFilesMessage(context, channelManager, toJson())

        copy.extendedData.putAll(extendedData)

        return copy
    }


    fun getFiles(): List<FileItem> {
        // Returns a snapshot copy of the internal list.
        return files.toList()
    }

    override fun getCreateParams(): MultipleFilesMessageCreateParams? {
        // Params are exposed only for messages not sourced from the server. getParams below
        // returns them regardless of source.
        return if (source.isFromServer) null else params
    }

    override fun getParams(): MultipleFilesMessageCreateParams? {
        return params
    }

    override val message: String
        get() = getRawMessage()
    override fun isPersisted(): Boolean {
        return super.isPersisted()
    }
    override fun isSaved(): Boolean {
        return super.isSaved()
    }
}
