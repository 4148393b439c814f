/*
 * One answer choice of a question: its option key and text.
 */
package com.example.data.model

data class QuestionOption(val key: String, val text: String)
