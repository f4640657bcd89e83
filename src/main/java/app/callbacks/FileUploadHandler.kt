/*
 * Reports an UploadableFileInfo's request state and progress, with a nullable exception.
 */
package app.callbacks

import app.error.SendbirdException
import app.message.UploadableFileInfo

interface FileUploadHandler {
    fun onFileInfoUploaded(requestState: String, progress: Int, fileInfoUploader: UploadableFileInfo, e: SendbirdException?)
}
