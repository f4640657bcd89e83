/*
 * Parses a form and its items from JSON into MessageForm. isSubmitted and isValid can be set only
 * by the parser, after construction. "id", "name" and "items" are required, and a missing
 * "version" defaults to 1.
 */
package app.message

import app.concurrency.getBooleanOrNull
import app.concurrency.getIntOrNull
import app.concurrency.getLongOrNull
import app.concurrency.getObjectListOrNull
import app.concurrency.getStringOrNull
import com.google.gson.JsonObject

data class MessageForm(val id: Long,
                       val name: String,
                       @FormVersion val version: Int,
                       val items: List<MessageFormItem>) {

    /**
     * Null when "is_submitted" is absent, which is kept distinct from false.
     */
    var isSubmitted: Boolean? = null
        private set
    /**
     * Stays false unless fromJson sets it.
     */
    var isValid: Boolean = false
        private set

    companion object MessageFormParser {
        fun fromJson(obj: JsonObject): MessageForm? {
            val formId = getLongOrNull(obj, "id") ?: return null
            val formName = getStringOrNull(obj, "name") ?: return null
            val itemArray = getObjectListOrNull(obj, "items") ?: return null

            // true when every item carries "values" (also when there are no items)
            var hasValue = true
            for (itemElement in itemArray) {
                // This checks the raw JSON, including items that are dropped below. For example,
                // if there are two items and one lacks "values", isValid becomes false.
                hasValue = hasValue && itemElement.asJsonObject.has("values")
            }

            val items = ArrayList<MessageFormItem>()
            for (itemElement in itemArray) {
                // Items rejected by MessageFormItem.fromJson, such as those missing "id" or
                // "name", are skipped. The list can therefore be shorter than the JSON array.
                val item = MessageFormItem.fromJson(itemElement) ?: continue
                items.add(item)
            }

            val formVersion: Int = getIntOrNull(obj, "version") ?: 1
            val formSubmission: Boolean? = getBooleanOrNull(obj, "is_submitted")

            val item = MessageForm(formId, formName, formVersion, items)
            item.isSubmitted = formSubmission
            item.isValid = hasValue

            return item
        }
    }
}
