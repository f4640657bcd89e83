/*
 * Builds an OkHttp multipart form body that uploads one file together with string fields and
 * thumbnail sizes. When a progress handler is given, the file part is wrapped so that every chunk
 * written to the network sink is counted and reported under the request id. Without a handler, the
 * plain file body is used and nothing is reported.
 */
package app.concurrency

import app.message.ThumbnailSize
import network.ProgressHandler
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import java.io.File
import java.net.URLConnection

/**
 * The multipart body of a file upload: the file under [partName], the extra form fields, and one
 * "thumbnailN" field ("maxWidth,maxHeight") per thumbnail size, numbered from 1. The handler hears
 * the bytes of the file as they are written.
 */
object FileBody {
    fun create(
        file: File,
        extra: Map<String, String>,
        partName: String,
        thumbnailSizes: List<ThumbnailSize>?,
        requestId: String,
        handler: ProgressHandler?
    ): RequestBody {
        // The type is guessed from the file name only, so "photo.png" gives image/png, and an
        // unknown extension falls back to application/octet-stream.
        val mediaType = (URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream").toMediaTypeOrNull()
        val fileBody = file.asRequestBody(mediaType)
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(partName, file.name, if (handler == null) fileBody else ProgressBody(fileBody, requestId, handler))
        extra.forEach { (key, value) -> builder.addFormDataPart(key, value) }
        // Thumbnails are added after the extras; sizes 100×100 then 320×240 give thumbnail1 =
        // "100,100" and thumbnail2 = "320,240".
        thumbnailSizes?.forEachIndexed { index, size ->
            builder.addFormDataPart("thumbnail${index + 1}", "${size.maxWidth},${size.maxHeight}")
        }
        return builder.build()
    }

    private class ProgressBody(
        private val delegate: RequestBody,
        private val requestId: String,
        private val handler: ProgressHandler
    ) : RequestBody() {
        override fun contentType(): MediaType? = delegate.contentType()

        override fun contentLength(): Long = delegate.contentLength()

        override fun writeTo(sink: BufferedSink) {
            val total = contentLength().toInt()
            var sent = 0
            val counting = object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    // Bytes are counted only after they have been written to the real sink.
                    super.write(source, byteCount)
                    sent += byteCount.toInt()
                    // Each call carries this chunk's size, the running total and the full length.
                    // If a 10000-byte file passes in chunks of 8192 and 1808, the calls are (8192,
                    // 8192, 10000) and then (1808, 10000, 10000).
                    handler.onProgress(requestId, byteCount.toInt(), sent, total)
                }
            }.buffer()
            delegate.writeTo(counting)
            // Pushes the bytes still held in the buffer through the counting sink, so the last
            // progress call may come only here.
            counting.flush()
        }
    }
}
