/*
 * Turns a stored question row into a question with a decoded option list, reading each option's
 * key and text from the row's JSON array and marking true/false questions by their type string.
 */
package com.example.domain.quiz

import com.example.data.entity.QuestionEntity
import com.example.data.model.QuestionOption

import org.json.JSONArray

data class ParsedQuestion(
    val entity: QuestionEntity,
    val options: List<QuestionOption>
) {
    val isTrueFalse: Boolean get() = entity.type == "true_false"

    companion object {
        fun fromEntity(entity: QuestionEntity): ParsedQuestion {
            val options = mutableListOf<QuestionOption>()
            try {
                // An empty array parses fine and yields no options; only malformed JSON or an
                // element missing key or text reaches the fallback.
                val array = JSONArray(entity.optionsJson)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    options.add(QuestionOption(obj.getString("key"), obj.getString("text")))
                }
            } catch (e: Exception) {
                // Unparsable options JSON: fall back to generic A-D placeholders
                options.clear()
                // The clear above drops options added before a failing element, so a half-read
                // array yields only these four.
                options.add(QuestionOption("A", "选项 A"))
                options.add(QuestionOption("B", "选项 B"))
                options.add(QuestionOption("C", "选项 C"))
                options.add(QuestionOption("D", "选项 D"))
            }
            return ParsedQuestion(entity, options)
        }
    }
}
