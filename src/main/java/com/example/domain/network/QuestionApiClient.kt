/*
 * Downloads a batch of published quiz questions from a backend over HTTP and converts each JSON
 * item into a QuestionEntity. fetchPublishedQuestions builds the URL and makes a blocking call on
 * a shared client. It checks the HTTP status and then the body's success flag. It then passes each
 * array element to toQuestionEntity, which drops items it cannot use, and that function uses
 * textbookName to turn textbook ids into display names.
 */
package com.example.domain.network

import com.example.data.entity.QuestionEntity
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object QuestionApiClient {
    /**
     * Created on first use and then reused by every fetch.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    fun fetchPublishedQuestions(deviceUuid: String?): List<QuestionEntity> {
        // A system property overrides the default host, and trailing slashes are trimmed so the
        // path is never joined with a double slash.
        val base = (System.getProperty("tvguard.backend.url") ?: "https://question-server.example").trimEnd('/')
        val url = buildString {
            append(base)
            append("/api/v1/questions/batch?limit=1000")
            // A null or blank id leaves the parameter out, and any other id is URL-encoded, so "a
            // b" is sent as "a+b".
            if (!deviceUuid.isNullOrBlank()) {
                append("&device_uuid=")
                append(URLEncoder.encode(deviceUuid, "UTF-8"))
            }
        }
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .get()
            .build()
        // execute blocks the calling thread, and use closes the response even when an exception is
        // thrown.
        val body = client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Prefers a non-blank message field from a JSON error body, and otherwise falls
                // back to a message containing the status code.
                throw IOException(
                    runCatching { JSONObject(raw).optString("message") }
                        .getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: "题库服务器返回 HTTP ${response.code}"
                )
            }
            raw
        }
        val root = JSONObject(body)
        if (!root.optBoolean("success")) {
            throw IOException(root.optString("message", "题库服务器返回失败"))
        }
        val questions = root.optJSONObject("data")?.optJSONArray("questions")
            ?: throw IOException("题库服务器返回格式不正确")
        // Null or rejected items are skipped, so the list can be shorter than the array, or empty.
        return buildList {
            for (i in 0 until questions.length()) {
                questions.optJSONObject(i)?.toQuestionEntity()?.let(::add)
            }
        }
    }

    /**
     * Returns null for types other than single choice or true/false, grades outside 0..6, unknown
     * subjects, blank text, fewer than two options, or no usable answer.
     */
    private fun JSONObject.toQuestionEntity(): QuestionEntity? {
        val questionType = optString("questionType").ifBlank { "single_choice" }
        if (questionType != "single_choice" && questionType != "true_false") return null

        // Both "grade_3" and a bare "3" parse to 3.
        val grade = optString("gradeId").removePrefix("grade_").toIntOrNull() ?: return null
        if (grade !in 0..6) return null

        val subject = when (optString("subjectId")) {
            "math" -> "MATH"
            "english" -> "ENGLISH"
            "chinese" -> "CHINESE"
            else -> return null
        }
        val text = optString("question").takeIf { it.isNotBlank() } ?: return null
        val options = optJSONArray("options") ?: return null
        if (options.length() < 2) return null
        val correct = optJSONObject("answer")?.optJSONArray("correct") ?: return null
        // Only the first correct entry is used, after trimming and upper-casing.
        var answer = if (correct.length() > 0) correct.optString(0).trim().uppercase() else ""
        if (answer.isBlank()) return null
        // For true/false, the listed truthy forms map to A and anything else maps to B. The
        // server's options are replaced by a fixed A/B pair.
        val optionsJson = if (questionType == "true_false") {
            if (answer in setOf("A", "T", "TRUE", "正确", "对", "√")) {
                answer = "A"
            } else {
                answer = "B"
            }
            "[{\"key\":\"A\",\"text\":\"正确 √\"},{\"key\":\"B\",\"text\":\"错误 ×\"}]"
        } else {
            options.toString()
        }

        return QuestionEntity(
            grade = grade,
            subject = subject,
            textbook = textbookName(optString("textbookId")),
            unit = optString("unitName").ifBlank { "综合练习" },
            knowledgePoint = optString("knowledgePoint").ifBlank { "常考知识点" },
            difficulty = optString("difficulty").ifBlank { "medium" },
            question = text,
            optionsJson = optionsJson,
            correctAnswer = answer,
            explanation = optString("explanation"),
            serverId = optString("id").takeIf { it.isNotBlank() },
            source = "server",
            type = if (questionType == "true_false") "true_false" else "single"
        )
    }

    /**
     * Unknown or empty ids fall back to a default edition name.
     */
    private fun textbookName(textbookId: String): String {
        return when (textbookId) {
            "tb_sj_chinese" -> "苏教版"
            "tb_rj_chinese" -> "统编人教版"
            "tb_pep_english" -> "人教PEP"
            "tb_wy_english" -> "外研版"
            "tb_bsd_math" -> "北师大版"
            "tb_jk_science" -> "教科版"
            else -> "人教版"
        }
    }
}
