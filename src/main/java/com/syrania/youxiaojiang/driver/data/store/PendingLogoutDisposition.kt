/*
 * Three outcomes for a pending logout, declared in this order.
 */
package com.syrania.youxiaojiang.driver.data.store

enum class PendingLogoutDisposition {
    GONE,
    PROTECT_CURRENT_TOKEN,
    REVOKE,
}
