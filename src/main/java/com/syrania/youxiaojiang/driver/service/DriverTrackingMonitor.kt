/*
 * Holds a single location-tracking state in a StateFlow and moves it through phases as a run
 * starts, receives samples, and gets its uploads confirmed, queued or rejected. begin opens a new
 * run and returns its id, and every later call must pass that id. A call is ignored when its id is
 * not the current run, and most calls are also ignored once the run is no longer running. Every
 * public method is synchronized, so each read-modify-write of the state finishes before the next
 * begins.
 */
package com.syrania.youxiaojiang.driver.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 定位状态的唯一写入方：所有状态更新都在同步方法内进行，只对当前运行中的 runId 生效。
 */
class DriverTrackingMonitor {
    private val mutable = MutableStateFlow(DriverTrackingState())
    val state: StateFlow<DriverTrackingState> = mutable.asStateFlow()
    /**
     * Increases once per begin, so the first run id is 1. An id kept from an earlier run can never
     * match again.
     */
    private var sequence = 0L

    @Synchronized
    fun begin(ownerUid: Long, generation: Long): Long {
        require(ownerUid > 0)
        sequence += 1
        mutable.value = DriverTrackingState(
            runId = sequence,
            ownerUid = ownerUid,
            generation = generation,
            phase = TrackingPhase.STARTING,
        )
        return sequence
    }

    @Synchronized
    fun waiting(run: Long) = updateRunning(run) {
        if (it.phase == TrackingPhase.STARTING) it.copy(phase = TrackingPhase.WAITING) else it
    }

    @Synchronized
    fun sample(run: Long, capturedAt: Long, accuracy: Float) = updateRunning(run) {
        // Samples older than the current one are dropped. For example, with the current sample at
        // 5000, a sample captured at 4000 leaves the state unchanged, while an equal time is
        // accepted.
        if (capturedAt < it.sampleAtMillis) return@updateRunning it
        it.copy(
            phase = TrackingPhase.SENDING,
            sampleAtMillis = capturedAt,
            accuracyMeters = accuracy,
        )
    }

    @Synchronized
    fun reported(run: Long, capturedAt: Long, confirmedAt: Long) = updateRunning(run) {
        it.copy(
            // 仅当回调对应当前样本时才标记为已上报。
            phase = if (it.sampleAtMillis == capturedAt) TrackingPhase.REPORTED else it.phase,
            reportedAtMillis = maxOf(it.reportedAtMillis, confirmedAt),
            problem = null,
        )
    }

    @Synchronized
    fun queued(run: Long, capturedAt: Long) = updateRunning(run) {
        if (it.sampleAtMillis == capturedAt) it.copy(phase = TrackingPhase.QUEUED) else it
    }

    @Synchronized
    fun rejected(run: Long, capturedAt: Long) = updateRunning(run) {
        // A sample already marked REPORTED stays reported even if a rejection for the same capture
        // time arrives later.
        if (it.sampleAtMillis != capturedAt || it.phase == TrackingPhase.REPORTED) it
        else it.copy(phase = TrackingPhase.REJECTED)
    }

    @Synchronized
    fun error(run: Long, message: String) {
        // These are the same checks as updateRunning, written inline.
        if (mutable.value.runId != run || run <= 0 || !mutable.value.running) return
        mutable.value = mutable.value.copy(phase = TrackingPhase.ERROR, problem = message)
    }

    @Synchronized
    fun stopped(run: Long) {
        // This does not require a running state, so it also applies after ERROR. It keeps the
        // ERROR phase and its message while clearing the sample time and accuracy.
        if (mutable.value.runId != run || run <= 0) return
        val current = mutable.value
        mutable.value = current.copy(
            phase = if (current.phase == TrackingPhase.ERROR) TrackingPhase.ERROR else TrackingPhase.STOPPED,
            sampleAtMillis = 0L,
            accuracyMeters = null,
        )
    }

    private fun updateRunning(run: Long, action: (DriverTrackingState) -> DriverTrackingState) {
        val current = mutable.value
        // The run > 0 check stops the initial state, whose runId is 0, from being updated.
        if (current.runId != run || run <= 0 || !current.running) return
        mutable.value = action(current)
    }
}
