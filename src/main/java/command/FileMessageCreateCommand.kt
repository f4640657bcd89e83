/*
 * Builds the outgoing FILE command for already-uploaded files in two forms. toRequest() turns the
 * constructor values into a FileMessageRequest, and buildBody() writes the same values into the
 * JSON body on top of the shared fields from buildJson(). Both read the first uploadable file for
 * the single-file fields and use defaultFileSize when its size is -1, so the two forms agree. The
 * fallback call is kept in the public retryCommand field, so setting either property changes the
 * other.
 */
package command

import app.concurrency.putCollectionIfNotEmpty
import app.concurrency.putIf
import app.concurrency.putValue
import app.message.AppleCriticalAlertOptions
import app.message.MentionType
import app.message.MessageMetaArray
import app.message.PushNotificationDeliveryOption
import app.message.request.FileMessageRequest
import com.google.gson.JsonObject
import app.message.UploadableFileUrlInfo
import protocol.CommandType
import app.user.CurrentUser

/**
 * Outgoing FILE command for files that are already uploaded. The first entry of
 * uploadableFileUrlInfoList fills the single-file fields, and the whole list is sent as "files".
 */
internal class FileMessageCreateCommand(
    requestId: String?,
    parentMessageId: Long,
    channelUrl: String,
    data: String?,
    customType: String?,
    mentionType: MentionType?,
    mentionedUserIds: List<String>?,
    pushOption: PushNotificationDeliveryOption?,
    metaArrays: List<MessageMetaArray>?,
    appleCriticalAlertOptions: AppleCriticalAlertOptions?,
    replyToChannel: Boolean,
    pinMessage: Boolean,
    private val defaultFileSize: Int,
    private val uploadableFileUrlInfoList: List<UploadableFileUrlInfo>,
) : ChannelMessageCommand(
    CommandType.FILE,
    requestId,
    parentMessageId,
    channelUrl,
    data,
    customType,
    mentionType,
    mentionedUserIds,
    pushOption,
    metaArrays,
    appleCriticalAlertOptions,
    replyToChannel,
    pinMessage,
) {
    /**
     * Returned as the fallback call. Null means no fallback is set.
     */
    var retryCommand: CommandFactory? = null
    /**
     * The getter and setter only forward to retryCommand; there is no other storage for the
     * fallback.
     */
    override var fallbackCall: CommandFactory?
        get() = retryCommand
        set(value) {
            retryCommand = value
        }

    /**
     * openChannel and user are passed through unchanged, and the whole list goes along beside the
     * fields copied from its first entry.
     */
    fun toRequest(openChannel: Boolean, user: CurrentUser?): FileMessageRequest {
        // first() throws NoSuchElementException on an empty list, so at least one uploaded file is
        // required.
        val info = uploadableFileUrlInfoList.first()
        // A fileSize of -1 is replaced by defaultFileSize. For example, -1 with a default of 2048
        // gives 2048.
        val size = if (info.fileSize == -1) defaultFileSize else info.fileSize
        return FileMessageRequest(
            openChannel = openChannel,
            requestId = requestId,
            parentMessageId = parentMessageId,
            channelUrl = channelUrl,
            fileUrl = info.fileUrl,
            fileName = info.fileName,
            fileSize = size,
            fileType = info.fileType,
            customType = customType,
            data = data,
            thumbnails = info.thumbnails,
            requireAuth = info.requireAuth,
            mentionType = mentionType,
            mentionedUserIds = mentionedUserIds,
            pushOption = pushOption,
            metaArray = metaArrays,
            appleCriticalAlertOptions = appleCriticalAlertOptions,
            replyToChannel = replyToChannel,
            pinMessage = pinMessage,
            user = user,
            uploadableFileUrlInfoList = uploadableFileUrlInfoList,
        )
    }

    /**
     * Adds file fields to the shared message body. require_auth is sent only when true, and
     * "files" only when the list is not empty.
     */
    override fun buildBody(): JsonObject = buildJson().apply {
        // As in toRequest, first() throws on an empty list, so the "files" list below is never
        // empty once this line has passed.
        val info = uploadableFileUrlInfoList.first()
        putValue("url", info.fileUrl)
        putValue("name", info.fileName)
        putValue("type", info.fileType)
        // Same -1 rule as toRequest; addProperty is called directly, so "size" is always written,
        // and a size of 512 stays 512.
        addProperty("size", if (info.fileSize == -1) defaultFileSize else info.fileSize)
        putValue("thumbnails", info.thumbnails)
        // The condition and the value are the same flag, so when the key is written its value is
        // always true.
        putIf("require_auth", info.requireAuth) { info.requireAuth }
        // Every entry, the first one included, is converted by its own toJson, so the first file
        // appears both in the top-level fields and inside "files".
        val files = uploadableFileUrlInfoList.map(UploadableFileUrlInfo::toJson)
        putCollectionIfNotEmpty("files", files)
    }
}
