/*
 * Runs retryPendingDriverLogouts and completeDriverLogout against the real TokenStore under
 * Robolectric. Each token is queued for revocation by logging in and then logging out. The retry
 * is then given a fake remote call. Its DriverLogoutRetryReport counts the outcomes and whether a
 * login attempt in progress deferred the run.
 */
package com.syrania.youxiaojiang.driver.data.session

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.data.store.DriverLogoutPreparation
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // keeps DriverApp start-up work (logout retry, socket) out of these tests
class SessionLogoutCoordinatorTest {
    /**
     * Tokens passed to the fake remote revocation, in call order.
     */
    private val calls = mutableListOf<String>()

    /**
     * Binds the store to the Robolectric context and cancels any login attempt left open, since an
     * open attempt defers retries.
     */
    @Before fun setUp() {
        TokenStore.init(ApplicationProvider.getApplicationContext<Context>())
        TokenStore.cancelLoginAttempts()
    }

    /**
     * Saves a driver login and logs it out at once, which queues its token for revocation.
     */
    private fun loginThenLogout(token: String, uid: Long) {
        TokenStore.saveLogin(token, uid, null, null, null, null, "driver")
        TokenStore.persistPendingLogoutAndClear(TokenStore.captureRequestSession())
    }

    /**
     * tok-a returns normally and is cleared. tok-b throws, and tok-c's 10 s delay runs past the 3
     * s timeout on the test's virtual clock, so both count as failed and stay queued.
     */
    @Test fun revokedTokensLeaveTheQueueWhileFailedAndTimedOutOnesStay() = runTest {
        loginThenLogout("tok-a", 1L)
        loginThenLogout("tok-b", 2L)
        loginThenLogout("tok-c", 3L)
        val report = retryPendingDriverLogouts(timeoutMillis = 3_000L) { token ->
            calls += token
            when (token) {
                "tok-b" -> throw IOException("offline")
                "tok-c" -> delay(10_000L)
            }
        }
        assertEquals(DriverLogoutRetryReport(eligible = 3, cleared = 1, protected = 0, failed = 2, deferredDuringLogin = false), report)
        assertEquals(setOf("tok-a", "tok-b", "tok-c"), calls.toSet())
        assertEquals(setOf("tok-b", "tok-c"), TokenStore.pendingLogouts().map { it.token }.toSet())
    }

    /**
     * With tok-a current again, its queued revocation is protected: it leaves the queue without a
     * remote call and the session stays logged in.
     */
    @Test fun theTokenInUseIsDroppedFromTheQueueWithoutARemoteCall() = runTest {
        loginThenLogout("tok-a", 1L)
        TokenStore.uid = 1L
        TokenStore.token = "tok-a"
        val report = retryPendingDriverLogouts { calls += it }
        assertEquals(1, report.protected)
        assertEquals(0, report.eligible)
        assertTrue(calls.isEmpty())
        assertTrue(TokenStore.pendingLogouts().isEmpty())
        assertTrue(TokenStore.isLoggedIn())
    }

    /**
     * An open login attempt makes the retry return deferred before any call, leaving the token
     * queued.
     */
    @Test fun retryIsDeferredWhileALoginIsInProgress() = runTest {
        loginThenLogout("tok-a", 1L)
        TokenStore.beginLoginAttempt()
        val report = retryPendingDriverLogouts { calls += it }
        assertTrue(report.deferredDuringLogin)
        assertTrue(calls.isEmpty())
        assertEquals(1, TokenStore.pendingLogouts().size)
    }

    /**
     * With only the third preparation flag set, only the remote retry is scheduled; with all four
     * false, neither step runs.
     */
    @Test fun completeLogoutReleasesAndSchedulesOnlyWhatThePreparationAllows() {
        val steps = mutableListOf<String>()
        completeDriverLogout(
            persistAndClearLocal = { DriverLogoutPreparation(false, false, true, false) },
            releaseLocalResources = { steps += "release" },
            scheduleRemoteRetry = { steps += "retry" },
        )
        assertEquals(listOf("retry"), steps)
        steps.clear()
        completeDriverLogout(
            persistAndClearLocal = { DriverLogoutPreparation(false, false, false, false) },
            releaseLocalResources = { steps += "release" },
            scheduleRemoteRetry = { steps += "retry" },
        )
        assertTrue(steps.isEmpty())
    }
}
