/*
 * Guards queue writes by throwing OfflineQueueAccountChangedException when the signed-in account
 * no longer matches the expected session.
 */
package com.syrania.youxiaojiang.driver.data.offline

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.TokenStore

private class PendingEvidenceValidate(
    private val expectedSession: DriverAccountSession?
) : () -> Unit {
    override fun invoke() {
        // 写入前再次确认当前账号仍是预期账号。
        if (expectedSession != null && !TokenStore.matches(expectedSession)) {
            throw OfflineQueueAccountChangedException("账号已变化，凭证未修改，请重新进入")
        }
    }
}
