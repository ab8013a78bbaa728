/*
 * Drives a DriverTrackingMonitor directly with no Android code. begin returns a run handle, and
 * sample, queued, reported, rejected, error and stopped each take that handle. The tests check
 * that only the newest run and the newest sample time can move monitor.state, and that the phase
 * does not go back once reported or ended by an error. The last test takes one copy of the state
 * and checks forAccount and displayText on it.
 */
package com.syrania.youxiaojiang.driver.service

import org.junit.Assert.assertEquals
import org.junit.Test

/** The tracking state behind the status card: only the current run may change it. */
class DriverTrackingMonitorTest {
    private val monitor = DriverTrackingMonitor()
    /**
     * A getter rather than a stored value, so each assertion reads the state as it is at that
     * moment.
     */
    private val phase get() = monitor.state.value.phase

    @Test fun updatesFromAnEarlierRunAreIgnored() {
        val old = monitor.begin(7L, 1L)
        // Beginning again with the same first value makes the first handle stale, so the sample
        // sent through it leaves the phase at STARTING.
        val run = monitor.begin(7L, 2L)
        monitor.sample(old, 1_000L, 5f)
        assertEquals(TrackingPhase.STARTING, phase)
        monitor.sample(run, 1_000L, 5f)
        assertEquals(TrackingPhase.SENDING, phase)
    }

    @Test fun olderSamplesAndCallbacksForOtherSamplesDoNotMoveTheState() {
        val run = monitor.begin(7L, 1L)
        monitor.sample(run, 2_000L, 5f)
        // The 1_000 sample is older than the 2_000 one already held, so sampleAtMillis stays at
        // 2_000. The queued call for 1_000 also names a sample that is not the current one, so it
        // changes nothing.
        monitor.sample(run, 1_000L, 9f)
        assertEquals(2_000L, monitor.state.value.sampleAtMillis)
        monitor.queued(run, 1_000L)
        assertEquals(TrackingPhase.SENDING, phase)
        // reported for the held 2_000 sample moves the phase to REPORTED. The rejected call that
        // follows names the same sample and is expected to leave it there.
        monitor.reported(run, 2_000L, 2_500L)
        monitor.rejected(run, 2_000L)
        assertEquals("a confirmed sample is not downgraded", TrackingPhase.REPORTED, phase)
    }

    @Test fun errorEndsTheRunAndSurvivesStop() {
        val run = monitor.begin(7L, 1L)
        monitor.error(run, "定位权限被关闭")
        monitor.sample(run, 1_000L, 5f)
        // Neither the later sample nor stopped clears the error. The text passed to error becomes
        // the display text whatever time is passed in.
        monitor.stopped(run)
        assertEquals(TrackingPhase.ERROR, phase)
        assertEquals("定位权限被关闭", monitor.state.value.displayText(0L))
    }

    @Test fun stateIsShownOnlyForItsOwnAccountAndExpiresAfter120s() {
        val run = monitor.begin(7L, 3L)
        monitor.sample(run, 100_000L, 5f)
        val state = monitor.state.value
        // A different second value (4 against the 3 given to begin) yields the default state. The
        // matching pair returns the state unchanged.
        assertEquals(DriverTrackingState(), state.forAccount(7L, 4L))
        assertEquals(state, state.forAccount(7L, 3L))
        // The sample is at 100_000 ms. At 220_000, exactly 120_000 ms later, it still shows as
        // being reported, and one millisecond more shows it as expired, so the limit is inclusive.
        assertEquals("已收到定位，正在上报", state.displayText(220_000L))
        assertEquals("定位样本已过期，等待新位置", state.displayText(220_001L))
    }
}
