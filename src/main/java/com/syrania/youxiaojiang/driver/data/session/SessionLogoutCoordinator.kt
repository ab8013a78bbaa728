/*
 * Runs driver login and pending-logout retry under one shared mutex, so a retry never overlaps a
 * login. Logout clears local state first, then releases resources and schedules a remote retry
 * only as the returned preparation allows. The retry goes through the stored pending logouts,
 * drops those that protect the current token, revokes the rest remotely with a timeout, and
 * returns the counts.
 */
package com.syrania.youxiaojiang.driver.data.session

import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.store.DriverLogoutPreparation
import com.syrania.youxiaojiang.driver.data.store.PendingLogoutDisposition
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Mutex is not reentrant, so a block passed to serializeDriverLogin must not call
 * retryPendingDriverLogouts, or it would suspend forever.
 */
private val driverSessionLifecycleMutex = Mutex()
/**
 * SupervisorJob keeps one failed background retry from cancelling the scope for later launches.
 */
private val driverLogoutScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

suspend fun <T> serializeDriverLogin(
    block: suspend () -> T,
): T = driverSessionLifecycleMutex.withLock { block() }

fun completeDriverLogout(
    persistAndClearLocal: () -> DriverLogoutPreparation,
    releaseLocalResources: () -> Unit,
    scheduleRemoteRetry: () -> Unit,
): DriverLogoutPreparation {
    // Local persistence and clearing run before either flag is read, so the later steps act on the
    // outcome it reports.
    val preparation = persistAndClearLocal()
    if (preparation.releaseLocalResources) releaseLocalResources()
    if (preparation.pendingRecorded) scheduleRemoteRetry()
    return preparation
}

fun retryPendingDriverLogoutsInBackground() {
    driverLogoutScope.launch {
        retryPendingDriverLogouts(
            remoteLogout = { token ->
                NetworkModule.authApi.logout("Bearer $token")
            },
        )
    }
}

suspend fun retryPendingDriverLogouts(
    timeoutMillis: Long = 3_000L,
    remoteLogout: suspend (String) -> Unit,
): DriverLogoutRetryReport {
    // A zero or negative timeout is rejected here, since every withTimeout call would fail at
    // once.
    require(timeoutMillis > 0L)
    return driverSessionLifecycleMutex.withLock {
        // A login in progress may still own a pending token; try again later.
        if (TokenStore.hasActiveLoginAttempt()) {
            return DriverLogoutRetryReport(
                eligible = 0,
                cleared = 0,
                protected = 0,
                failed = 0,
                deferredDuringLogin = true,
            )
        }

        var eligible = 0
        var cleared = 0
        var protected = 0
        var failed = 0
        // For example, one PROTECT entry plus two REVOKE entries, one of which times out, gives
        // eligible 2, cleared 1, protected 1 and failed 1.
        for (logout in TokenStore.pendingLogouts()) {
            when (TokenStore.pendingLogoutDisposition(logout)) {
                PendingLogoutDisposition.PROTECT_CURRENT_TOKEN -> {
                    TokenStore.removePendingLogout(logout)
                    protected++
                }
                PendingLogoutDisposition.REVOKE -> {
                    eligible++
                    try {
                        withTimeout(timeoutMillis) { remoteLogout(logout.token) }
                        // The entry counts as cleared only if the store reports that it removed
                        // it. A failed call leaves the entry stored for the next retry.
                        if (TokenStore.removePendingLogout(logout)) cleared++
                    } catch (_: TimeoutCancellationException) {
                        failed++
                    } catch (_: Exception) {
                        failed++
                    }
                }
                else -> Unit
            }
        }

        DriverLogoutRetryReport(
            eligible = eligible,
            cleared = cleared,
            protected = protected,
            failed = failed,
            deferredDuringLogin = false,
        )
    }
}
