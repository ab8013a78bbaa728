/*
 * Suspending loader that passes its stored context and session to readSnapshot.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import android.content.Context
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the current sync snapshot for the given session.
 */
internal class SyncSnapshotLoader(
    private val ctx: Context,
    private val session: DriverAccountSession,
) : suspend (CoroutineScope) -> SyncSnapshot {
    /**
     * The coroutine scope argument is ignored; only the constructor values reach readSnapshot.
     */
    override suspend fun invoke(scope: CoroutineScope): SyncSnapshot =
        readSnapshot(ctx, session)
}
