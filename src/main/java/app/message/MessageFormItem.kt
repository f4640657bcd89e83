/*
 * Parses one form field from JSON. "id" and "name" are required, and the other fields are
 * optional. A field can also hold a nested style, with layout, options and result-count limits,
 * and a list of validators. Validators, value and values are set after construction, and only the
 * parser can set value and values. These three fields are not constructor parameters, so the data
 * class's equals, hashCode and toString ignore them.
 */
package app.message

import app.concurrency.getBooleanOrNull
import app.concurrency.getIntOrNull
import app.concurrency.getLongOrNull
import app.concurrency.getObjectListOrNull
import app.concurrency.getObjectOrNull
import app.concurrency.getStringListOrNull
import app.concurrency.getStringOrNull
import app.message.send.MessageFilter
import com.google.gson.JsonObject

data class MessageFormItem(val id: Long,
                           val name: String?,
                           val required: Boolean?,
                           val sortOrder: Int?,
                           val placeholder: String?,
                           val style: MessageFormStyle?) {

    /**
     * Null until setValidators is called. It is held outside the constructor, so it does not
     * affect item equality.
     */
    private var validators: List<MessageFilter<*>>? = null
    private var values: List<String>? = null
    private var value: String? = null

    /**
     * Replaces the whole validator list.
     */
    fun setValidators(validators: List<MessageFilter<*>>) {
        this.validators = validators
    }

    private fun setValue(value: String) {
        this.value = value
    }

    private fun setValues(values: List<String>) {
        this.values = values
    }

    data class MessageFormStyle(val layout: LayoutType?,
                                val options: List<String>?,
                                val defaultOptions: List<String>?,
                                val resultCount: MessageFormResultCount?) {

        companion object MessageFormStyleParser {
            fun fromJson(obj: JsonObject): MessageFormStyle {
                val layoutValue: String? = getStringOrNull(obj, "layout")
                // A missing or unrecognized layout becomes TEXT.
                val layout = LayoutType.fromValue(layoutValue)
                val options = getStringListOrNull(obj, "options")
                val defaultOptions = getStringListOrNull(obj, "default_options")
                val resultCountElement: JsonObject? = getObjectOrNull(obj, "result_count")
                // A missing "result_count" still gives an object, with max and min both 0.
                val resultCount = MessageFormResultCount.fromJson(resultCountElement)
                return MessageFormStyle(layout, options, defaultOptions, resultCount)
            }
        }
    }

    data class MessageFormResultCount(val max: Int, val min: Int) {
        companion object MessageFormResultCountParser {
            fun fromJson(obj: JsonObject?): MessageFormResultCount {
                // For example, {"max":3} gives max 3 and min 0. A null obj gives 0 and 0.
                val max: Int = if (obj != null) getIntOrNull(obj, "max") ?: 0 else 0
                val min: Int = if (obj != null) getIntOrNull(obj, "min") ?: 0 else 0
                return MessageFormResultCount(max, min)
            }
        }
    }

    enum class LayoutType(val value: String) {
        TEXT("text"),
        TEXTAREA("textarea"),
        NUMBER("number"),
        PHONE("phone"),
        EMAIL("email"),
        CHIP("chip");

        companion object {
            /**
             * Matches case-insensitively, so "TextArea" gives TEXTAREA. Null or an unknown value
             * such as "date" gives TEXT rather than null.
             */
            fun fromValue(layout: String?): LayoutType {
                for (item in entries.toTypedArray()) {
                    if (item.value.equals(layout, ignoreCase = true)) {
                        return item
                    }
                }
                return TEXT
            }
        }
    }

    companion object MessageFormItemParser {
        fun fromJson(obj: JsonObject): MessageFormItem? {
            // A missing id or name gives null, and MessageForm.fromJson then skips the item.
            val id = getLongOrNull(obj, "id") ?: return null
            val name = getStringOrNull(obj, "name") ?: return null
            val sortOrder: Int? = getIntOrNull(obj, "sort_order")
            val required: Boolean? = getBooleanOrNull(obj, "required")
            val placeholder: String? = getStringOrNull(obj, "placeholder")

            var style: MessageFormStyle? = null
            // style stays null when absent, unlike resultCount, which defaults to zeros.
            getObjectOrNull(obj, "style")?.also {
                style = MessageFormStyle.fromJson(it)
            }

            val validatorElements: List<JsonObject>? = getObjectListOrNull(obj, "validators")
            // Null when "validators" is absent. If the key is present but no entry parses, the
            // result is an empty list. Entries for which MessageFilter.fromJson returns null are
            // dropped.
            val validators: ArrayList<MessageFilter<*>>? = validatorElements?.let {
                val arrayList = ArrayList<MessageFilter<*>>()
                for (validatorElement in validatorElements) {
                    val validator: MessageFilter<*>? = MessageFilter.fromJson(validatorElement)
                    if (validator != null) {
                        arrayList.add(validator)
                    }
                }
                arrayList
            }

            val value: String? = getStringOrNull(obj, "value")
            val values: List<String>? = getStringListOrNull(obj, "values")

            val item = MessageFormItem(id, name, required, sortOrder, placeholder, style)
            // Setters run only for keys that are present, so absent keys leave these fields null.
            if (validators != null) {
                item.setValidators(validators)
            }
            if (value != null) {
                item.setValue(value)
            }
            if (values != null) {
                item.setValues(values)
            }
            return item
        }
    }
}
