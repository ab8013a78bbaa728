package com.syrania.youxiaojiang.driver.ui.screens.sync

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the continuation with the outcome of the completed future;
 * a cancelled future cancels the continuation instead.
 */
class AwaitRunnable<T>(
    private val cancellableContinuation: CancellableContinuation<T>,
    private val thisAwait: ListenableFuture<T>,
) : Runnable {
    override fun run() {
        try {
            // The future has completed, so get() returns without blocking.
            cancellableContinuation.resumeWith(Result.success(thisAwait.get()))
        } catch (e: Throwable) {
            // ExecutionException wraps the real failure; unwrapping it surfaces the original
            // exception to the caller.
            val cause = e.cause ?: e
            // A cancelled future cancels the coroutine rather than resuming it with an error.
            if (e is CancellationException) {
                cancellableContinuation.cancel(cause)
            } else {
                cancellableContinuation.resumeWith(Result.failure(cause))
            }
        }
    }
}
