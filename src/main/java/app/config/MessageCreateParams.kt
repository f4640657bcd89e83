/*
 * The fields of outgoing messages: a shared base, user and file subclasses with copy constructors
 * and copy methods used to resend, scheduled variants and update params. The base fields are
 * filled either from another params object (copyBaseTo) or from a sent message (copyFrom). Copies
 * get new lists, so changing one params object's lists does not change the other's.
 */
package app.config

import app.message.AppleCriticalAlertOptions
import app.message.SingleFileMessage
import app.message.MentionType
import app.message.MessageMetaArray
import app.message.PushNotificationDeliveryOption
import app.message.ThumbnailSize
import app.message.UploadableFileInfo
import app.message.UserMessage
import java.io.File

/**
 * What every message to be sent carries besides its content. Kept as plain fields so that Gson
 * writes and reads them with the pending message.
 */
abstract class BaseMessageCreateParams {
    var data: String? = null
    var customType: String? = null
    /**
     * By default mentions name users, and push follows the default delivery.
     */
    var mentionType: MentionType = MentionType.USERS
    var mentionedUserIds: List<String>? = null
    var pushNotificationDeliveryOption: PushNotificationDeliveryOption = PushNotificationDeliveryOption.DEFAULT
    var metaArrays: List<MessageMetaArray>? = null
    var appleCriticalAlertOptions: AppleCriticalAlertOptions? = null
    var isReplyToChannel: Boolean = false
    var isPinnedMessage: Boolean = false
    /**
     * True by default; copyBaseTo carries it over, but copyFrom leaves the default.
     */
    var useFallbackApi: Boolean = true

    /**
     * Renames the generated JVM setter, which would otherwise have the same signature as
     * setParentMessageId below.
     */
    @set:JvmName("parentMessageIdValue")
    var parentMessageId: Long = 0L

    /**
     * Another name for isReplyToChannel.
     */
    val replyToChannel: Boolean
        get() = isReplyToChannel

    fun setParentMessageId(parentMessageId: Long) {
        this.parentMessageId = parentMessageId
    }

    /**
     * Lists get new instances and meta arrays are rebuilt from each key and value;
     * appleCriticalAlertOptions is shared by both objects.
     */
    protected fun copyBaseTo(target: BaseMessageCreateParams) {
        target.data = data
        target.customType = customType
        target.mentionType = mentionType
        target.mentionedUserIds = mentionedUserIds?.toList()
        target.pushNotificationDeliveryOption = pushNotificationDeliveryOption
        target.metaArrays = metaArrays?.map { MessageMetaArray(it.getKey(), it.getValue()) }
        target.appleCriticalAlertOptions = appleCriticalAlertOptions
        target.isReplyToChannel = isReplyToChannel
        target.isPinnedMessage = isPinnedMessage
        target.useFallbackApi = useFallbackApi
        target.parentMessageId = parentMessageId
    }

    /**
     * Push delivery comes from the message's push flag: enabled gives DEFAULT, disabled gives
     * SUPPRESS. isPinnedMessage and useFallbackApi are not taken from the message.
     */
    protected fun copyFrom(message: app.message.BaseMessage) {
        data = message.data
        customType = message.customType
        mentionType = message.mentionType
        mentionedUserIds = message.mentionedUserIds.toList()
        pushNotificationDeliveryOption =
            if (message.isPushEnabled) PushNotificationDeliveryOption.DEFAULT else PushNotificationDeliveryOption.SUPPRESS
        metaArrays = message.metaArrays
        appleCriticalAlertOptions = message.appleCriticalAlertOptions
        isReplyToChannel = message.isReplyToChannel
        parentMessageId = message.parentMessageId
    }
}

/**
 * A text message; the message text defaults to empty.
 */
class UserMessageCreateParams(var message: String = "") : BaseMessageCreateParams() {
    var mentionedMessageTemplate: String? = null
    var translationTargetLanguages: List<String>? = null
    var pollId: Long? = null

    /** The params that resend [original] as it was. */
    constructor(original: UserMessage) : this(original.message) {
        // The base fields come first; the user-message fields are then taken from the same
        // original.
        copyFrom(original)
        mentionedMessageTemplate = original.mentionedMessageTemplate
        translationTargetLanguages = original.getTranslationTargetLanguages().toList()
        pollId = original.poll?.id
    }

    /**
     * The same text, base fields and user fields in a new object, with the translation languages
     * in a new list.
     */
    fun copy(): UserMessageCreateParams = UserMessageCreateParams(message).also {
        copyBaseTo(it)
        it.mentionedMessageTemplate = mentionedMessageTemplate
        it.translationTargetLanguages = translationTargetLanguages?.toList()
        it.pollId = pollId
    }

    override fun toString(): String =
        "UserMessageCreateParams(message='$message', customType=$customType, data=$data, parentMessageId=$parentMessageId, metaArrays=$metaArrays)"
}

/** A file message to send: a local [file] to upload or an already uploaded [fileUrl]. */
class FileMessageCreateParams(var fileUrl: String? = null) : BaseMessageCreateParams() {
    var file: File? = null
    var fileName: String? = null
    var fileSize: Int? = null
    var mimeType: String? = null
    var thumbnailSizes: List<ThumbnailSize>? = null

    /** The params that send [original] again, with [file] when the file must be uploaded again. */
    constructor(original: SingleFileMessage, file: File?) : this(if (file == null) original.getFileUrl() else null) {
        copyFrom(original)
        this.file = file
        fileName = original.getFileName()
        fileSize = original.getFileSize()
        mimeType = original.getMimeType()
    }

    /**
     * The File is shared, and thumbnailSizes gets a new list.
     */
    fun copy(): FileMessageCreateParams = FileMessageCreateParams(fileUrl).also {
        copyBaseTo(it)
        it.file = file
        it.fileName = fileName
        it.fileSize = fileSize
        it.mimeType = mimeType
        it.thumbnailSizes = thumbnailSizes?.toList()
    }

    override fun toString(): String =
        "FileMessageCreateParams(fileUrl=$fileUrl, file=$file, fileName=$fileName, fileSize=$fileSize, mimeType=$mimeType, customType=$customType)"
}

/**
 * A message carrying several files described by UploadableFileInfo; empty by default.
 */
class MultipleFilesMessageCreateParams(var uploadableFileInfoList: List<UploadableFileInfo> = emptyList()) : BaseMessageCreateParams()

/** A message to be sent by the server at [scheduledAt]. */
abstract class ScheduledBaseMessageCreateParams(var scheduledAt: Long = 0L) : BaseMessageCreateParams()

/**
 * Holds the text and target languages of a scheduled user message.
 */
class ScheduledUserMessageCreateParams(var message: String = "") : ScheduledBaseMessageCreateParams() {
    var translationTargetLanguages: List<String>? = null
}

/**
 * A scheduled file message sent by URL, with its name, size and MIME type.
 */
class ScheduledFileMessageCreateParams(var fileUrl: String? = null) : ScheduledBaseMessageCreateParams() {
    var fileName: String? = null
    var fileSize: Int? = null
    var mimeType: String? = null
}

/** The fields of a sent message that an update (MEDI/FEDI) may change; null keeps a field. */
abstract class BaseMessageUpdateParams {
    /**
     * All base fields start null, so an update changes nothing it is not told to.
     */
    var data: String? = null
    var customType: String? = null
    var mentionType: MentionType? = null
    var mentionedUserIds: List<String>? = null
}

/**
 * A null message keeps the current text.
 */
class UserMessageUpdateParams(var message: String? = null) : BaseMessageUpdateParams() {
    var mentionedMessageTemplate: String? = null
}

/**
 * Adds no fields beyond the shared update ones.
 */
class FileMessageUpdateParams : BaseMessageUpdateParams()
