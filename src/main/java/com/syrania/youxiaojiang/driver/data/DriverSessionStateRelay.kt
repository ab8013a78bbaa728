/*
 * Holds the current driver session in a StateFlow that collectors can observe; only synchronize
 * can replace the value.
 */
package com.syrania.youxiaojiang.driver.data

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DriverSessionStateRelay(initial: DriverAccountSession) {
    private val mutableSession = MutableStateFlow(initial)
    val session: StateFlow<DriverAccountSession> = mutableSession.asStateFlow()

    fun synchronize(current: DriverAccountSession) {
        // StateFlow ignores an assignment equal to the current value, so synchronizing the same
        // session twice does not notify collectors again.
        mutableSession.value = current
    }
}
