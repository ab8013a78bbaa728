/*
 * Drives DriverSerialChatDispatcher with a test scope, a recording refresh and a recording retry
 * delay, and observes the results through a shared log. dispatch returns a result at once, while
 * deliveries and refreshes run only when the test scheduler advances. Once the queue is full,
 * later REFRESHABLE deliveries are folded into a single authoritative refresh. A failing refresh
 * is retried with growing delays up to an attempt limit and can be resumed later.
 */
package com.syrania.youxiaojiang.driver.data.ws

import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import org.junit.Assert.assertEquals
import org.junit.Test

/** Chat deliveries run in order; a full queue folds refreshable ones into one server refresh. */
class DriverSerialChatDispatcherTest {
    /**
     * StandardTestDispatcher does not run coroutines until the scheduler is advanced, so every
     * dispatch result is known before any delivery runs.
     */
    private val scope = TestScope(StandardTestDispatcher())
    private val log = mutableListOf<String>()
    private val delays = mutableListOf<Long>()
    /**
     * When set, the refresh lambda throws, which simulates a server that cannot be reached.
     */
    private var failRefresh = false

    /**
     * retryDelay records the requested wait instead of sleeping, so the back-off values can be
     * checked exactly.
     */
    private fun dispatcher(capacity: Int = 2, attempts: Int = 5) = DriverSerialChatDispatcher(
        scope, capacity,
        authoritativeRefresh = { log += "refresh"; if (failRefresh) error("offline") },
        retryDelay = { delays += it },
        maxRefreshAttempts = attempts,
    )

    private fun DriverSerialChatDispatcher.send(name: String, priority: DriverChatDeliveryPriority = DriverChatDeliveryPriority.REFRESHABLE) =
        dispatch(priority) { log += name }

    /**
     * With capacity 2, deliveries a and b fill the queue, and both c and d become one pending
     * refresh that runs after them. That gives the log a, b, refresh.
     */
    @Test fun overflowIsCoalescedIntoOneRefreshAfterEveryEarlierDelivery() {
        val d = dispatcher()
        assertEquals(DriverChatDispatchResult.ENQUEUED, d.send("a"))
        assertEquals(DriverChatDispatchResult.ENQUEUED, d.send("b"))
        assertEquals(DriverChatDispatchResult.COALESCED, d.send("c"))
        assertEquals(DriverChatDispatchResult.COALESCED, d.send("d"))
        scope.testScheduler.advanceUntilIdle()
        assertEquals(listOf("a", "b", "refresh"), log)
        d.close()
    }

    @Test fun failedRefreshBacksOffStopsAtTheLimitAndResumesOnRequest() {
        failRefresh = true
        val d = dispatcher(capacity = 1, attempts = 3)
        d.send("a")
        d.send("b")
        scope.testScheduler.advanceUntilIdle()
        assertEquals(listOf("a", "refresh", "refresh", "refresh"), log)
        // Three attempts need only two waits between them. Each wait doubles: 500 ms, then 1,000
        // ms.
        assertEquals(listOf(500L, 1_000L), delays)

        failRefresh = false
        // After the attempt limit, the refresh stays pending until it is asked for again. This
        // time it succeeds, so the refresh count rises from 3 to 4.
        d.resumePendingRefresh()
        scope.testScheduler.advanceUntilIdle()
        assertEquals(4, log.count { it == "refresh" })
        d.resumePendingRefresh() // nothing pending any more
        scope.testScheduler.advanceUntilIdle()
        assertEquals(4, log.count { it == "refresh" })
        d.close()
    }

    @Test fun closedDispatcherRefusesDeliveries() {
        val d = dispatcher()
        d.close()
        // After close, even an IMPORTANT delivery is refused and never runs.
        assertEquals(DriverChatDispatchResult.CLOSED, d.send("a", DriverChatDeliveryPriority.IMPORTANT))
        scope.testScheduler.advanceUntilIdle()
        assertEquals(emptyList<String>(), log)
    }
}
