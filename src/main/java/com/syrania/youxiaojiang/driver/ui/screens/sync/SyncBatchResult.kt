/*
 * Holds the outcome of one batch of sync enqueue attempts and turns it into a single user-facing
 * sentence.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

data class SyncBatchResult(
    val confirmed: List<SyncQueueKind>,
    val unconfirmed: List<SyncQueueKind>,
    val accountChanged: Boolean,
) {
    fun message(): String {
        // An empty confirmed list falls back to a fixed notice rather than an empty join; failure
        // and account notes are appended only when present.
        val success = confirmed.takeIf { it.isNotEmpty() }?.joinToString("、") { it.label }
            ?.let { "已确认安排：$it" }
            ?: "暂未确认任何补传已入队"
        val failure = unconfirmed.takeIf { it.isNotEmpty() }?.joinToString("、") { it.label }
            ?.let { "；失败或未确认：$it" }.orEmpty()
        val account = if (accountChanged) "；账号已变化，停止后续安排" else ""
        return "$success$failure$account。入队不代表上传或任务已完成，请刷新核对实际结果"
    }
}
