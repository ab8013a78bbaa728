/*
 * Enqueues each sync kind in list order, waiting on each with a timeout, and sorts the kinds into
 * confirmed and unconfirmed lists for a SyncBatchResult. The account is checked before every kind
 * and once more at the end.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

suspend fun scheduleSyncBatch(
    kinds: List<SyncQueueKind>,
    accountIsCurrent: () -> Boolean,
    enqueueTimeoutMillis: Long = 10_000,
    enqueueAndAwait: suspend (SyncQueueKind) -> Unit,
): SyncBatchResult {
    val confirmed = mutableListOf<SyncQueueKind>()
    val unconfirmed = mutableListOf<SyncQueueKind>()
    kinds.forEachIndexed { index, kind ->
        if (!accountIsCurrent()) {
            // Once the account changes, this kind and every later one are reported unconfirmed
            // without being tried.
            unconfirmed += kinds.drop(index)
            // This non-local return works because forEachIndexed is inline.
            return SyncBatchResult(confirmed, unconfirmed, true)
        }
        try {
            // 只有在超时前完成入队才算已确认；超时或异常都记为未确认。
            val accepted = withTimeoutOrNull(enqueueTimeoutMillis) {
                enqueueAndAwait(kind)
                true
            } ?: false
            if (accepted) confirmed += kind else unconfirmed += kind
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still stops; any other exception
            // only marks this kind unconfirmed.
            throw cancelled
        } catch (e: Exception) {
            unconfirmed += kind
        }
    }
    return SyncBatchResult(confirmed, unconfirmed, !accountIsCurrent())
}
