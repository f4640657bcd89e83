package app.message

/** A thumbnail to be made by the server on upload, at most maxWidth x maxHeight. */
data class ThumbnailSize(val maxWidth: Int, val maxHeight: Int)
