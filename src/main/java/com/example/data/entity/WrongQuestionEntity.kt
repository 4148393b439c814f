/*
 * Records wrong answers per questionId; a new instance defaults to one miss stamped with the
 * current time.
 */
package com.example.data.entity

data class WrongQuestionEntity(
    val questionId: Long,
    val wrongCount: Int = 1,
    val lastWrongAt: Long = System.currentTimeMillis()
)
