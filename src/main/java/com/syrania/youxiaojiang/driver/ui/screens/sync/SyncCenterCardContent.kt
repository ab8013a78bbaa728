/*
 * Draws the body of the sync center card: four count lines, a button that schedules a sync, and a
 * text button wired to NavigateToOngoing. The counts come from the held SyncSnapshot. The button
 * is enabled only when no read or scheduling is running and the snapshot allows scheduling. A
 * click passes the shared scheduling, message and reload states to ScheduleSyncAction, so any
 * changes it makes reach whoever owns those states.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import kotlinx.coroutines.CoroutineScope

// Card contents for the sync center overview.
internal class SyncCenterCardContent(
    private val current: SyncSnapshot,
    private val reading: MutableState<Boolean>,
    private val scheduling: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val session: DriverAccountSession,
    private val message: MutableState<String?>,
    private val reload: MutableIntState,
    private val nav: NavController,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null count shows the fallback text in place of a number, and the failed-items line
            // has its own fallback.
            Text("待同步任务：${current.counts.tasks?.toString() ?: "无法读取"}")
            Text("待上传凭证：${current.counts.photos?.toString() ?: "无法读取"}")
            Text("待补传位置：${current.counts.locations?.toString() ?: "无法读取"}")
            Text("需处理失败项：${current.counts.failed?.toString() ?: "无法完整统计"}")

            // For example, with reading false, scheduling false and counts.canSchedule true, the
            // button is enabled. If either a read or a schedule is in flight, it is disabled, so a
            // second request cannot start on top of a running one.
            val canSchedule =
                !reading.value &&
                    !scheduling.value &&
                    current.counts.canSchedule

            // The label is built from the scheduling state, so it can follow that state while a
            // schedule runs.
            Button(
                onClick =
                    ScheduleSyncAction(
                        scope = scope,
                        scheduling = scheduling,
                        context = ctx,
                        session = session,
                        message = message,
                        reload = reload,
                    ),
                enabled = canSchedule,
                content = schedulingButtonLabel(scheduling),
            )

            TextButton(
                onClick = NavigateToOngoing(nav),
                content = ongoingLinkLabel,
            )
        }
    }
}
