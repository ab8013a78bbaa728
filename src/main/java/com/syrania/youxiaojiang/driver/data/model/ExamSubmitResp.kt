/*
 * Exam submission result; only the certificate URL may be missing.
 */
package com.syrania.youxiaojiang.driver.data.model

data class ExamSubmitResp(
    val score: Int,
    val passed: Boolean,
    val correctCount: Int,
    val totalQuestions: Int,
    val certificateUrl: String? = null
)
