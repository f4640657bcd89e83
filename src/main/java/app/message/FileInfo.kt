package app.message

import java.io.File

/** A local file to upload for a file message. */
class FileInfo(val file: File, val fileName: String? = file.name, val mimeType: String? = null, val fileSize: Int = file.length().toInt())
