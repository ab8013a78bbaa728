/*
 * Cancels the wrapped future without interrupting it, whatever the cause, even a null one.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import com.google.common.util.concurrent.ListenableFuture

class AwaitCancelHandler(
    private val thisAwait: ListenableFuture<Any?>,
) : Function1<Throwable?, Unit> {
    override fun invoke(cause: Throwable?) {
        thisAwait.cancel(false)
    }
}
