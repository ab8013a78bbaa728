/*
 * Decides whether a driver may grab an appointment order or advance its service workflow, and
 * returns a ServiceActionAvailability with a reason shown to the user when the action is blocked.
 * Both checks go through appointmentWindow, which gives a pair of nulls when no times are given
 * and null when the window is inconsistent. The shorter overloads pass null for the end and
 * progress times, so any non-blank start then counts as an invalid window. The object also formats
 * appointment ranges, maps skill codes to labels and checks acceptance codes.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * 预约服务的抢单与流程动作可用性判断。
 *
 * 起止时间都缺失时不做时间限制；只缺其一、无法解析或结束不晚于开始时视为预约时间异常。
 */
object ServiceScheduleContract {
    /**
     * Grabbing opens this many hours before the start; a 10:00 start opens at 10:00 the previous
     * day.
     */
    private const val GRAB_EARLY_HOURS = 24L
    private val displayFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("MM月dd日 HH:mm")
    private val acceptanceCode = Regex("^\\d{6}$")

    fun grabAvailability(
        appointmentStart: String?,
        now: LocalDateTime = LocalDateTime.now(),
    ): ServiceActionAvailability {
        // Because the end is null here, a non-blank start always yields the invalid-window result.
        return grabAvailability(appointmentStart, null, now)
    }

    fun grabAvailability(
        appointmentStart: String?,
        appointmentEnd: String?,
        now: LocalDateTime = LocalDateTime.now(),
    ): ServiceActionAvailability {
        val window = appointmentWindow(appointmentStart, appointmentEnd)
            ?: return ServiceActionAvailability(
                enabled = false,
                reason = "预约时间异常，请刷新后再操作",
            )
        // Both times blank means no time limit applies.
        val start = window.first ?: return ServiceActionAvailability(enabled = true)
        val end = window.second
        // The end is checked before the opening time; isAfter is strict, so a now equal to the end
        // still passes.
        if (end != null && now.isAfter(end)) {
            return ServiceActionAvailability(enabled = false, reason = "预约时段已结束，请等待运营改期")
        }
        if (now.isBefore(start.minusHours(GRAB_EARLY_HOURS))) {
            return ServiceActionAvailability(
                enabled = false,
                reason = "${start.minusHours(GRAB_EARLY_HOURS).format(displayFormatter)}开放抢单",
            )
        }
        return ServiceActionAvailability(enabled = true)
    }

    fun workflowAvailability(
        status: String,
        appointmentStart: String?,
        now: LocalDateTime = LocalDateTime.now(),
    ): ServiceActionAvailability {
        // Passes nulls for the end and progress times, so a non-blank start is always treated as
        // an invalid window.
        return workflowAvailability(status, appointmentStart, null, null, null, now)
    }

    fun workflowAvailability(
        status: String,
        appointmentStart: String?,
        appointmentEnd: String?,
        departedAt: String?,
        arrivedAt: String?,
        now: LocalDateTime = LocalDateTime.now(),
    ): ServiceActionAvailability {
        // Gives the lead time per status; with a 14:00 start, accepted allows departure from
        // 12:00. Any other status skips every time check.
        val leadMinutes = when (status) {
            "accepted" -> 120L
            "on_the_way" -> 30L
            "arrived" -> 15L
            else -> return ServiceActionAvailability(enabled = true)
        }
        val window = appointmentWindow(appointmentStart, appointmentEnd)
            ?: return ServiceActionAvailability(
                enabled = false,
                reason = "预约时间异常，请刷新后再操作",
            )
        val start = window.first ?: return ServiceActionAvailability(enabled = true)
        val end = window.second
        val allowedFrom = start.minusMinutes(leadMinutes)
        // For on_the_way the departure time is used and for arrived the arrival time; accepted is
        // always blocked once the window has ended.
        if (end != null && now.isAfter(end)) {
            // 上一步动作若在预约时段结束前已完成，允许继续推进流程。
            val progressAt = when (status) {
                "on_the_way" -> parseProgressTime(departedAt)
                "arrived" -> parseProgressTime(arrivedAt)
                else -> null
            }
            // A progress time exactly at the end still reopens; a blank or unparseable progress
            // time does not.
            val reopened = progressAt != null && !progressAt.isAfter(end)
            if (!reopened) {
                return ServiceActionAvailability(
                    enabled = false,
                    reason = "预约时段已结束，请联系运营改期",
                )
            }
        }
        if (now.isBefore(allowedFrom)) {
            // Only accepted, on_the_way or arrived reach here, so else means arrived.
            val actionName = when (status) {
                "accepted" -> "出发"
                "on_the_way" -> "到达打卡"
                else -> "开工"
            }
            return ServiceActionAvailability(
                enabled = false,
                reason = "${allowedFrom.format(displayFormatter)}可$actionName",
            )
        }
        return ServiceActionAvailability(enabled = true)
    }

    /**
     * Uses the same blank and parse rules as appointmentWindow but does not reject an end before
     * the start; when both fall on the same day, only the end's time of day is shown.
     */
    fun appointmentText(startRaw: String?, endRaw: String?): String? {
        if (startRaw.isNullOrBlank() && endRaw.isNullOrBlank()) return null
        if (startRaw.isNullOrBlank() || endRaw.isNullOrBlank()) return "预约时间待刷新"
        val start = parseAppointment(startRaw) ?: return "预约时间待刷新"
        val end = parseAppointment(endRaw) ?: return "预约时间待刷新"
        return if (start.toLocalDate() == end.toLocalDate()) {
            "${start.format(displayFormatter)} - ${end.format(DateTimeFormatter.ofPattern("HH:mm"))}"
        } else {
            "${start.format(displayFormatter)} - ${end.format(displayFormatter)}"
        }
    }

    fun skillText(raw: String?): String? {
        // Matches case-insensitively, and distinct merges every unknown code into one label; for
        // "install, REPAIR,foo,bar" the result joins three labels. Input that is null or holds
        // only blanks returns null.
        return raw.orEmpty()
            .split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { skill ->
                when (skill.lowercase()) {
                    "install" -> "安装"
                    "repair" -> "维修"
                    "recycle" -> "回收"
                    else -> "其他技能"
                }
            }
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?.joinToString("、")
    }

    fun isAcceptanceCodeValid(raw: String?): Boolean {
        // Trims first, so surrounding spaces are accepted; null becomes empty and fails.
        return acceptanceCode.matches(raw.orEmpty().trim())
    }

    private fun parseAppointment(raw: String?): LocalDateTime? {
        // Expects ISO local date-time text with no offset; any parse failure gives null.
        return runCatching { LocalDateTime.parse(raw.orEmpty().trim()) }.getOrNull()
    }

    private fun appointmentWindow(
        startRaw: String?,
        endRaw: String?,
    ): Pair<LocalDateTime?, LocalDateTime?>? {
        if (startRaw.isNullOrBlank() && endRaw.isNullOrBlank()) return null to null
        if (startRaw.isNullOrBlank() || endRaw.isNullOrBlank()) return null
        val start = parseAppointment(startRaw) ?: return null
        val end = parseAppointment(endRaw) ?: return null
        // A zero-length or reversed window is treated as invalid.
        if (!end.isAfter(start)) return null
        return start to end
    }

    private fun parseProgressTime(raw: String?): LocalDateTime? {
        if (raw.isNullOrBlank()) return null
        return parseAppointment(raw)
    }
}
