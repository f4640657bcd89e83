/*
 * Stores a File in JSON as an object with a single path property and rebuilds the File from that
 * property.
 */
package adapters

import app.concurrency.getStringOrNull
import java.io.File
import java.lang.reflect.Type
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

class FileAdapter : JsonSerializer<File>, JsonDeserializer<File> {
    /**
     * Any element that is not an object, or for which getStringOrNull finds no path, decodes to
     * null instead of raising an error.
     */
    override fun deserialize(jsonElement: JsonElement, type: Type, context: JsonDeserializationContext): File? {
        if (jsonElement.isJsonObject) {
            val json = jsonElement.asJsonObject
            val path = json.getStringOrNull("path")
            if (path != null) {
                return File(path)
            }
        }
        return null
    }

    override fun serialize(file: File, type: Type, context: JsonSerializationContext): JsonElement {
        val json = JsonObject()
        json.addProperty("path", file.path)
        return json
    }
}
