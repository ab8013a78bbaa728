/*
 * Builds the sync center's lazy list rows from shared Compose state. A header and notice always
 * come first, then a progress bar, message and read error when set. Once a snapshot exists, its
 * action item, problem lines and photo queue rows follow. The class is itself a `LazyListScope`
 * function, so an instance can be passed where list content is expected. Here it only reads the
 * states, handing the mutable ones, scope, session and navigator on to `SyncCenterItem`.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import kotlinx.coroutines.CoroutineScope

internal class SyncCenterLazyContent(
    private val readingState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val readErrorState: MutableState<String?>,
    private val snapshotState: MutableState<SyncSnapshot?>,
    private val schedulingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val session: DriverAccountSession,
    private val reloadState: MutableIntState,
    private val nav: NavController,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.item { SyncCenterHeader() }
        lazyListScope.item { SyncCenterNotice() }
        if (readingState.value) {
            lazyListScope.item { LinearProgressIndicator() }
        }
        val message = messageState.value
        if (message != null) {
            lazyListScope.item { Text(message) }
        }
        val readError = readErrorState.value
        if (readError != null) {
            lazyListScope.item { HotTextItem(readError) }
        }
        val snapshot = snapshotState.value
        if (snapshot != null) {
            lazyListScope.item {
                // `SyncCenterItem` is built and then invoked with the item scope. It receives the
                // state holders themselves, not their current values.
                SyncCenterItem(
                    snapshot,
                    readingState,
                    schedulingState,
                    scope,
                    context,
                    session,
                    messageState,
                    reloadState,
                    nav,
                )(this)
            }
            // One row per problem string. No key is given, so these rows are keyed by position.
            lazyListScope.items(snapshot.problems) { problem ->
                HotTextItem(problem)
            }
            lazyListScope.item { PhotoQueueHeader() }
            // Newest 40 entries first
            lazyListScope.items(
                snapshot.failedPhotos.takeLast(40).asReversed(),
                key = FailedEvidenceKey,
            ) { evidence ->
                EvidenceRow(evidence, true, nav)
            }
            // Pending rows follow the failed ones, with the same cap. For example, 50 pending
            // entries show entries 50 down to 11.
            lazyListScope.items(
                snapshot.pendingPhotos.takeLast(40).asReversed(),
                key = PendingEvidenceKey,
            ) { evidence ->
                EvidenceRow(evidence, false, nav)
            }
            // The hint needs both queues empty and a non-null photo count. With a null count, no
            // photo rows and no hint appear.
            if (snapshot.pendingPhotos.isEmpty() && snapshot.failedPhotos.isEmpty() &&
                snapshot.counts.photos != null
            ) {
                lazyListScope.item { PhotoQueueEmptyHint() }
            }
        }
    }
}
