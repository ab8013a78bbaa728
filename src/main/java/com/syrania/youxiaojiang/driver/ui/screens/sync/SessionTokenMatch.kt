/*
 * A callback that asks TokenStore on each call whether it matches the captured session.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.TokenStore

internal class SessionTokenMatch(
    private val session: DriverAccountSession,
) : Function0<Boolean> {
    override fun invoke(): Boolean = TokenStore.matches(session)
}
