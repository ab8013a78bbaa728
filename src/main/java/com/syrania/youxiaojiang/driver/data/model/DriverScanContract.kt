/*
 * Validates scanned code strings and turns a scan action plus a fetched task into a navigation
 * decision. normalizeCode screens the raw input. decide then checks that the task data is
 * complete, that the scanned target id matches, and that the task status allows the requested
 * action. It returns either a destination with the task id or an error message.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigInteger

object DriverScanContract {
    private const val MAX_CODE_LENGTH = 50
    private val digits = Regex("\\d+")
    /**
     * Matches signed integers, decimals and exponent forms such as "1e5", so all of these are
     * rejected unless they are plain digits.
     */
    private val numericLike = Regex("[+-]?\\d+(?:\\.\\d+|[eE][+-]?\\d+)?")
    private val longMax = BigInteger.valueOf(Long.MAX_VALUE)

    /**
     * Returns the trimmed code unchanged, keeping any leading zeros. Rejects blank or
     * overlong codes, control characters, dots, and numeric-looking values that are
     * not plain digits or exceed the Long range.
     */
    fun normalizeCode(raw: String?): String? {
        val code = raw?.trim().orEmpty()
        if (code.isEmpty() || code.length > MAX_CODE_LENGTH) return null
        if (code.any { it.isISOControl() }) return null
        if (code.contains('.')) return null
        if (numericLike.matches(code)) {
            if (!digits.matches(code)) return null
            // BigInteger avoids overflow: "9223372036854775808" is one more than Long.MAX_VALUE
            // and is rejected, while "+7" already failed the digits check.
            code.toBigIntegerOrNull()?.takeIf { it <= longMax } ?: return null
        }
        return code
    }

    fun decide(action: String, targetTaskId: Long?, task: DriverTaskScanLookup): DriverScanDecision {
        if (task.taskId <= 0L || task.orderId <= 0L || task.status.isBlank()) {
            return DriverScanDecision(error = "配送任务数据不完整，请刷新后重试")
        }
        // A null targetTaskId skips this check; a non-positive id or one that differs from the
        // task's id is rejected.
        if (targetTaskId != null && (targetTaskId <= 0L || targetTaskId != task.taskId)) {
            return DriverScanDecision(error = "二维码与当前配送任务不一致，请核对后重试")
        }
        // The action is trimmed and lowercased, so " Pickup " selects the pickup branch.
        return when (action.trim().lowercase()) {
            "lookup" -> DriverScanDecision(DriverScanDestination.TASK_DETAIL, task.taskId)
            "pickup" -> if (task.status == "accepted") {
                DriverScanDecision(DriverScanDestination.PICKUP_EVIDENCE, task.taskId)
            } else {
                DriverScanDecision(error = "当前任务状态不允许上传取货凭证")
            }
            "deliver" -> if (task.status == "arrived") {
                DriverScanDecision(DriverScanDestination.DELIVERY_EVIDENCE, task.taskId)
            } else {
                DriverScanDecision(error = "当前任务尚未到达送货地点，不能提交送达凭证")
            }
            else -> DriverScanDecision(error = "不支持当前扫码操作")
        }
    }
}
