/*
 * Builds the shared Gson once, on first use of the object, with FileAdapter registered for File.
 */
package app.state

import adapters.FileAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File

/**
 * Holds the one Gson that (de)serialises params, stats and stored payloads; Files go through
 * FileAdapter as {"path": ...}.
 */
object JsonConverter {
    @JvmStatic
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(File::class.java, FileAdapter())
        .create()
}
