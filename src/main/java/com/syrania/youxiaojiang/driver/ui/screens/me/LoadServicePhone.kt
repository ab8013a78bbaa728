/*
 * Suspending loader that stores whatever OfficialContactStore.refreshServicePhone returns into
 * servicePhone, the state DialServicePhone reads when tapped.
 */
package com.syrania.youxiaojiang.driver.ui.screens.me

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.store.OfficialContactStore

/**
 * 加载调度电话：拉取最新号码并写入状态。
 */
suspend fun loadServicePhone(context: Context, servicePhone: MutableState<String>) {
    servicePhone.value = OfficialContactStore.refreshServicePhone(context)
}
