/*
 * Runs chat deliveries one at a time, in dispatch order, through a bounded queue. When the queue
 * is full, refreshable deliveries are dropped and replaced by a later authoritative refresh.
 * dispatch stamps each delivery with a sequence number, and the worker coroutine runs the
 * deliveries and records the last sequence it consumed. A dropped delivery records a pending
 * refresh that becomes ready once every delivery enqueued before it has been consumed; a conflated
 * wakeup then lets the refresh coroutine call authoritativeRefresh. Failed refreshes retry with
 * growing delays until maxRefreshAttempts is reached, and then stay parked until
 * resumePendingRefresh or a new dropped delivery resets them.
 */
package com.syrania.youxiaojiang.driver.data.ws

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch

/**
 * Bounded serial dispatcher that coalesces refreshable deliveries into an authoritative refresh.
 */
class DriverSerialChatDispatcher(
    scope: CoroutineScope,
    capacity: Int = DEFAULT_CAPACITY,
    private val authoritativeRefresh: suspend () -> Unit,
    private val retryDelay: suspend (Long) -> Unit = { delay(it) },
    private val maxRefreshAttempts: Int = DEFAULT_MAX_REFRESH_ATTEMPTS,
) : DriverChatDispatcher {

    // Holding this lock keeps issuing a sequence and sending it together, so sequences enter the
    // queue in increasing order.
    private val enqueueLock = Any()
    // Guards the refresh state that dispatch callers, the worker and the refresh coroutine all
    // share.
    private val refreshLock = Any()
    private val actions = Channel<QueuedDelivery>(capacity.also {
        require(it > 0) { "driver chat queue capacity must be positive" }
    })
    // Conflated, so trySend never fails for capacity and repeated wakeups collapse into one; the
    // refresh loop rechecks the state itself.
    private val refreshWakeups = Channel<Unit>(Channel.CONFLATED)
    // Counts every number handed out, including dropped deliveries and markers.
    private var lastIssuedSequence = 0L
    // Counts only sequences that actually entered the queue; this becomes the readiness threshold
    // for a refresh.
    private var lastEnqueuedSequence = 0L

    // All fields below are guarded by refreshLock.
    private var pendingRefreshSequence = NO_REFRESH
    // A refresh may run only once consumedSequence reaches this value, so it observes the effects
    // of every delivery queued before the drop.
    private var refreshReadyAfterSequence = NO_REFRESH
    private var consumedSequence = 0L
    private var refreshFailures = 0
    // While set, consuming deliveries no longer wakes the refresh.
    private var refreshExhausted = false
    private var closed = false

    init {
        require(maxRefreshAttempts > 0) { "driver chat refresh attempts must be positive" }
    }

    private val worker = scope.launch {
        for (delivery in actions) {
            // runCatching keeps a throwing action from ending the loop, and the sequence is still
            // marked consumed.
            runCatching { delivery.action() }
            markConsumedAndWakeRefresh(delivery.sequence)
        }
    }
    private val refreshWorker = scope.launch {
        for (wakeup in refreshWakeups) {
            // One wakeup can drive several refreshes, because the loop repeats until
            // beginRefreshAttempt finds nothing ready or the outcome stops it.
            while (true) {
                val target = beginRefreshAttempt() ?: break
                var failure: Throwable? = null
                try {
                    authoritativeRefresh()
                } catch (cancelled: CancellationException) {
                    // Rethrown so that cancellation from close stops the coroutine instead of
                    // counting as a refresh failure.
                    throw cancelled
                } catch (t: Throwable) {
                    failure = t
                }
                when (val outcome = finishRefreshAttempt(target, failure == null)) {
                    RefreshOutcome.CONTINUE -> Unit
                    RefreshOutcome.IDLE,
                    RefreshOutcome.EXHAUSTED,
                    -> break
                    is RefreshOutcome.RETRY -> retryDelay(outcome.delayMillis)
                }
            }
        }
    }

    override fun dispatch(priority: DriverChatDeliveryPriority, action: () -> Unit): DriverChatDispatchResult =
        synchronized(enqueueLock) {
            val sequence = nextSequence(lastIssuedSequence)
            lastIssuedSequence = sequence
            val result = actions.trySend(QueuedDelivery(sequence, action))
            when {
                result.isSuccess -> {
                    lastEnqueuedSequence = sequence
                    DriverChatDispatchResult.ENQUEUED
                }

                result.isClosed -> DriverChatDispatchResult.CLOSED
                // Example: capacity 64 with sequences up to 70 queued; a refreshable delivery 71
                // is dropped and the refresh waits until 70 has been consumed.
                priority == DriverChatDeliveryPriority.REFRESHABLE -> {
                    if (markRefreshPending(sequence, lastEnqueuedSequence)) {
                        // Queue a no-op marker so consuming it can wake the pending refresh.
                        val pendingMarker = nextSequence(lastIssuedSequence)
                        lastIssuedSequence = pendingMarker
                        if (actions.trySend(QueuedDelivery(pendingMarker, {})).isSuccess) {
                            lastEnqueuedSequence = pendingMarker
                        }
                    }
                    DriverChatDispatchResult.COALESCED
                }

                // Non-refreshable deliveries block the caller while it still holds enqueueLock, so
                // other dispatch callers wait too.
                actions.trySendBlocking(QueuedDelivery(sequence, action)).isSuccess -> {
                    lastEnqueuedSequence = sequence
                    DriverChatDispatchResult.ENQUEUED
                }

                else -> DriverChatDispatchResult.CLOSED
            }
        }

    override fun resumePendingRefresh() {
        val shouldWake = synchronized(refreshLock) {
            // Clears exhaustion only when a refresh is both pending and ready, which gives it a
            // fresh set of attempts.
            if (closed || pendingRefreshSequence == NO_REFRESH || consumedSequence < refreshReadyAfterSequence) {
                false
            } else {
                refreshFailures = 0
                refreshExhausted = false
                true
            }
        }
        if (shouldWake) refreshWakeups.trySend(Unit)
    }

    override fun close() {
        synchronized(refreshLock) {
            // State is cleared under the lock before the channels close, so later consumption and
            // refresh attempts see closed and stop.
            closed = true
            pendingRefreshSequence = NO_REFRESH
            refreshReadyAfterSequence = NO_REFRESH
            refreshFailures = 0
            refreshExhausted = false
        }
        actions.close()
        refreshWakeups.close()
        worker.cancel()
        refreshWorker.cancel()
    }

    private fun markRefreshPending(sequence: Long, readyAfterSequence: Long): Boolean {
        val shouldWake = synchronized(refreshLock) {
            // After close nothing is recorded, yet the caller still gets COALESCED.
            if (closed) return true
            val hadPending = pendingRefreshSequence != NO_REFRESH
            pendingRefreshSequence = sequence
            // Taking the larger threshold keeps an earlier drop's wait from being shortened.
            refreshReadyAfterSequence = if (hadPending) {
                maxOf(refreshReadyAfterSequence, readyAfterSequence)
            } else {
                readyAfterSequence
            }
            // A new drop revives a refresh that had exhausted its attempts.
            if (refreshExhausted) {
                refreshFailures = 0
                refreshExhausted = false
            }
            // Wakes immediately when the worker has already consumed everything up to the
            // threshold.
            consumedSequence >= refreshReadyAfterSequence
        }
        if (shouldWake) refreshWakeups.trySend(Unit)
        return true
    }

    private fun markConsumedAndWakeRefresh(sequence: Long) {
        val shouldWake = synchronized(refreshLock) {
            if (closed) return
            consumedSequence = sequence
            pendingRefreshSequence != NO_REFRESH &&
                !refreshExhausted &&
                sequence >= refreshReadyAfterSequence
        }
        if (shouldWake) refreshWakeups.trySend(Unit)
    }

    private fun beginRefreshAttempt(): Long? = synchronized(refreshLock) {
        if (closed || refreshExhausted || pendingRefreshSequence == NO_REFRESH) {
            null
        } else if (consumedSequence < refreshReadyAfterSequence) {
            null
        } else {
            pendingRefreshSequence
        }
    }

    private fun finishRefreshAttempt(targetSequence: Long, succeeded: Boolean): RefreshOutcome =
        synchronized(refreshLock) {
            // IDLE when close or a completed refresh has cleared the pending state.
            if (closed || pendingRefreshSequence == NO_REFRESH) return RefreshOutcome.IDLE
            if (succeeded) {
                refreshFailures = 0
                refreshExhausted = false
                // If another drop arrived during the attempt, the target no longer matches and the
                // pending state is kept for it.
                if (pendingRefreshSequence == targetSequence) {
                    pendingRefreshSequence = NO_REFRESH
                    refreshReadyAfterSequence = NO_REFRESH
                    RefreshOutcome.IDLE
                } else if (consumedSequence >= refreshReadyAfterSequence) {
                    // A newer gap arrived while this refresh was running. Run once more to cover it.
                    RefreshOutcome.CONTINUE
                } else {
                    RefreshOutcome.IDLE
                }
            } else {
                // The failure count restarts when a newer drop replaced the target during the
                // attempt.
                if (pendingRefreshSequence != targetSequence) refreshFailures = 0
                refreshFailures += 1
                if (refreshFailures >= maxRefreshAttempts) {
                    refreshExhausted = true
                    RefreshOutcome.EXHAUSTED
                } else {
                    RefreshOutcome.RETRY(refreshRetryDelayMillis(refreshFailures))
                }
            }
        }

    private fun refreshRetryDelayMillis(failedAttempts: Int): Long {
        // Failures 1 to 5 give 500, 1000, 2000, 4000 and 8000 ms, and later failures are capped at
        // 8000. Clamping the exponent at 20 keeps the shift from overflowing.
        val exponent = (failedAttempts - 1).coerceIn(0, 20)
        return minOf(REFRESH_RETRY_BASE_MS * (1L shl exponent), REFRESH_RETRY_MAX_MS)
    }

    // Wraps from Long.MAX_VALUE to 1, so 0 and NO_REFRESH are never issued.
    private fun nextSequence(current: Long): Long = if (current == Long.MAX_VALUE) 1L else current + 1L

    private data class QueuedDelivery(val sequence: Long, val action: () -> Unit)

    private sealed interface RefreshOutcome {
        data object IDLE : RefreshOutcome
        data object CONTINUE : RefreshOutcome
        data object EXHAUSTED : RefreshOutcome
        data class RETRY(val delayMillis: Long) : RefreshOutcome
    }

    private companion object {
        const val DEFAULT_CAPACITY = 64
        const val NO_REFRESH = -1L
        const val DEFAULT_MAX_REFRESH_ATTEMPTS = 5
        const val REFRESH_RETRY_BASE_MS = 500L
        const val REFRESH_RETRY_MAX_MS = 8_000L
    }
}
