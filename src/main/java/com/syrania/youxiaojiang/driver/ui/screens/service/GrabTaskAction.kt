/*
 * Wraps the driver service grab request in a callback that runs through the shared runAction
 * helper.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import kotlinx.coroutines.CoroutineScope

/**
 * Each call with an order id passes that id's grab request to runAction, with the busy flag,
 * reload key and success text.
 */
internal fun grabTaskAction(
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    ctx: Context,
    reloadKey: MutableIntState
): (Long) -> Unit = { orderId ->
    runAction(
        scope = scope,
        actionBusy = actionBusy,
        context = ctx,
        reloadKey = reloadKey,
        successText = "抢单成功"
    ) { NetworkModule.driverServiceApi.grab(orderId) }
}
