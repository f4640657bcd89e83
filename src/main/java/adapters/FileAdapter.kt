package adapters

import app.concurrency.getStringOrNull
import java.io.File
import java.lang.reflect.Type
import ma.i_2
import ma.j_2
import ma.k_2
import ma.n_2
import ma.r_2
import ma.s_2

class FileAdapter : s_2<File>, j_2<File> {
    /**
     * Returns null unless a "path" string can be read. The File is created without checking that
     * it exists.
     */
    override fun deserialize(jsonElement: k_2, type: Type, context: i_2): File? {
        if (jsonElement.B()) {
            val json = jsonElement.k()
            val path = json.getStringOrNull("path")
            if (path != null) {
                return File(path)
            }
        }
        return null
    }

    /**
     * Only the path is stored, so deserialize rebuilds an equal path and nothing else.
     */
    override fun serialize(file: File, type: Type, context: r_2): k_2 {
        val json = n_2()
        json.H("path", file.path)
        return json
    }
}
