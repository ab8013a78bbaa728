/*
 * Wraps the sync center overview in a full-width Card so it can be used as a lazy list item. It
 * holds the same snapshot, shared states, coroutine scope, context, session and navigation
 * controller as SyncCenterCardContent and passes each one through as the same reference. This
 * means changes made by the card's actions land in the states owned by the caller.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import kotlinx.coroutines.CoroutineScope

// Overview card item for sync center.
internal class SyncCenterItem(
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
    operator fun invoke(itemScope: LazyItemScope) {
        // The Card's content lambda runs with a ColumnScope receiver, and that receiver is handed
        // to the content's invoke as its column scope.
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = {
                SyncCenterCardContent(
                    current = current,
                    reading = reading,
                    scheduling = scheduling,
                    scope = scope,
                    ctx = ctx,
                    session = session,
                    message = message,
                    reload = reload,
                    nav = nav,
                )(this)
            },
        )
    }
}
