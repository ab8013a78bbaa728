/*
 * Supplies a row action that reloads the support chat messages for the current session, launching
 * the reload in the given coroutine scope and passing it the shared reload counters, message list,
 * error and loading states.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.DriverSupportChatActions(
    sessionId: MutableState<Long?>,
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    activeForegroundReloads: MutableState<Int>,
    reloadSequence: MutableState<Long>,
    messages: MutableState<List<SupportMessage>>,
    error: MutableState<String?>,
) {
    IconButton(
        onClick = {
            sessionId.value?.let { id ->
                scope.launch {
                    // Setting loading first disables this button through its enabled check, so
                    // further taps are blocked until loading is cleared again.
                    loading.value = true
                    reloadSupportMessages(activeForegroundReloads, reloadSequence, sessionId, messages, error, loading, id, true, true)
                }
            }
        },
        // Refreshing is only possible once a session exists and no load is running.
        enabled = sessionId.value != null && !loading.value,
        content = { Text("刷新") },
    )
}
