package app.groupchannel

import app.callbacks.FileProgressCallback
import app.callbacks.FileUploadCallback
import app.callbacks.SingleMessageCallback
import app.concurrency.wrapCallback
import app.concurrency.wrapInterceptor
import app.concurrency.wrapListener

// The file-send handlers of BaseChannel, wrapped so that their results reach the callback thread.

internal fun wrapCallback(handler: FileProgressCallback): FileProgressCallback = handler.wrapCallback()

internal fun wrapListener(handler: FileUploadCallback): FileUploadCallback = handler.wrapListener()

internal fun wrapInterceptor(handler: SingleMessageCallback): SingleMessageCallback = handler.wrapInterceptor()
