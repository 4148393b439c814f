/*
 * Question difficulty levels, each pairing a lookup key with a display label.
 */
package com.example.data.model

enum class Difficulty(val key: String, val displayName: String) {
    EASY("easy", "基础"),
    MEDIUM("medium", "适中"),
    HARD("hard", "拔高"),
    MIXED("mixed", "综合混合");

    companion object {
        /**
         * Keys must match exactly, so an unknown key such as "Easy" yields MEDIUM.
         */
        fun fromKey(key: String): Difficulty = entries.find { it.key == key } ?: MEDIUM
    }
}
