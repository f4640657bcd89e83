/*
 * Pairs a local file or a remote URL with its upload options, then holds the upload result.
 */
package app.message

import java.io.File

/**
 * One file of a multiple-files message: the file (or its URL) to upload, and, once uploaded, its
 * uploaded info.
 */
class UploadableFileInfo(
    val file: File? = null,
    val fileUrl: String? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val fileSize: Int? = null,
    val thumbnailSizes: List<ThumbnailSize>? = null
) {
    /**
     * Null until an upload succeeds; MessageSender sets it from the storage response.
     */
    var uploadableFileUrlInfo: UploadableFileUrlInfo? = null
        internal set
}
