/*
 * Provides one shared monitor instance and turns a state into a user-facing status line.
 */
package com.syrania.youxiaojiang.driver.service

val driverTrackingMonitor = DriverTrackingMonitor()

fun DriverTrackingState.displayText(nowMillis: Long): String = when {
    phase == TrackingPhase.ERROR -> problem ?: "定位服务异常"
    phase == TrackingPhase.STOPPED -> "本机定位服务未运行"
    phase == TrackingPhase.STARTING -> "本机定位服务启动中"
    phase == TrackingPhase.WAITING -> "等待可信定位"
    // The staleness check runs only after the earlier phases. A sample counts as fresh from 10 s
    // before to 120 s after its capture time, so a capture at 0 read at 130000 shows as expired.
    nowMillis - sampleAtMillis !in -10_000L..120_000L -> "定位样本已过期，等待新位置"
    phase == TrackingPhase.SENDING -> "已收到定位，正在上报"
    phase == TrackingPhase.QUEUED -> "位置已保存在本机，等待补传"
    phase == TrackingPhase.REJECTED -> "位置上报未获确认，请核对网络或登录"
    else -> "本次位置上报已确认"
}
