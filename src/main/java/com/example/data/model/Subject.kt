/*
 * School subjects, each with a numeric id, label and icon name.
 */
package com.example.data.model

enum class Subject(val id: Int, val displayName: String, val iconName: String) {
    CHINESE(1, "语文", "book"),
    MATH(2, "数学", "calculate"),
    ENGLISH(3, "英语", "language");

    companion object {
        /**
         * Any unmatched id, such as 0, falls back to MATH.
         */
        fun fromId(id: Int): Subject = entries.find { it.id == id } ?: MATH
    }
}
