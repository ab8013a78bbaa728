/*
 * Tests TokenStore, the preference-backed driver session, under Robolectric. It covers login
 * checks, session snapshots, the generation counter, recovery from a corrupt stored session, login
 * attempts and logout with its revocation queue. captureSession snapshots owner, login flag, token
 * fingerprint and generation. captureRequestSession pairs a token with its account for logout
 * checks.
 */
package com.syrania.youxiaojiang.driver.data.store

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // keeps DriverApp start-up work (logout retry, socket) out of these tests
class TokenStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Binds the store to this test's context and cancels any login attempt left open before the
     * test runs.
     */
    @Before fun setUp() {
        TokenStore.init(ctx)
        TokenStore.cancelLoginAttempts()
    }

    /**
     * Logs in with a padded work number and the capitalized role Driver, which is accepted; the
     * padding is trimmed, as the next test shows.
     */
    private fun login(token: String = "tok-a", uid: Long = 7L) =
        TokenStore.saveLogin(token, uid, " W7 ", "13800138000", "A", null, "Driver")

    /**
     * The work number comes back as W7, the fingerprint has 64 characters, and the generation is
     * higher than before the login.
     */
    @Test fun saveLoginStoresADriverSessionUnderANewGeneration() {
        val before = TokenStore.captureSession()
        login()
        val session = TokenStore.captureSession()
        assertTrue(session.loggedIn)
        assertEquals(7L, session.ownerUid)
        assertEquals("W7", TokenStore.getWorkNo())
        assertEquals(64, session.tokenFingerprint.length)
        assertTrue(session.generation > before.generation)
    }

    /**
     * A merchant role, a blank token and uid 0 each throw IllegalArgumentException, and none
     * leaves a session behind.
     */
    @Test fun saveLoginRejectsNonDriverRoleBlankTokenAndBadUid() {
        for (attempt in listOf<() -> Unit>(
            { TokenStore.saveLogin("t", 7L, null, null, null, null, "merchant") },
            { TokenStore.saveLogin(" ", 7L, null, null, null, null, "driver") },
            { TokenStore.saveLogin("t", 0L, null, null, null, null, "driver") },
        )) {
            try { attempt(); fail("accepted") } catch (_: IllegalArgumentException) {}
        }
        assertFalse(TokenStore.isLoggedIn())
    }

    /**
     * Renaming keeps the captured session valid, but assigning uid, even to its current value 7,
     * invalidates it.
     */
    @Test fun sessionFieldChangesInvalidateCapturedSessionsButProfileChangesDoNot() {
        login()
        val captured = TokenStore.captureSession()
        TokenStore.name = "New name"
        assertTrue(TokenStore.matches(captured))
        TokenStore.uid = 7L // same value, still a session field
        assertFalse(TokenStore.matches(captured))
    }

    /**
     * The snapshot of the replaced tok-a login clears nothing and uid 8 stays. The current
     * snapshot clears the session and returns a logged-out snapshot equal to the store's own, with
     * a higher generation. That snapshot in turn clears nothing.
     */
    @Test fun clearIfMatchesClearsOnlyTheCapturedSession() {
        login()
        val old = TokenStore.captureSession()
        login(token = "tok-b", uid = 8L)
        assertNull(TokenStore.clearIfMatches(old))
        assertEquals(8L, TokenStore.uid)

        val current = TokenStore.captureSession()
        val cleared = TokenStore.clearIfMatches(current)!!
        assertFalse(cleared.loggedIn)
        assertEquals(cleared, TokenStore.captureSession())
        assertTrue(cleared.generation > current.generation)
        assertNull("a logged-out snapshot clears nothing", TokenStore.clearIfMatches(cleared))
    }

    /**
     * uid stored as the string 7 makes the stored session corrupt. Reading it logs out, clears the
     * token and raises the generation by exactly one, while the queued tok-a revocation is kept.
     */
    @Test fun corruptStoredSessionIsWipedKeepingPendingLogoutsAndGeneration() {
        login()
        TokenStore.persistPendingLogoutAndClear(TokenStore.captureRequestSession())
        val generation = TokenStore.captureSession().generation
        ctx.getSharedPreferences("yxj_driver_pref", Context.MODE_PRIVATE).edit()
            .putString("token", "tok-x").putString("uid", "7").commit()
        val session = TokenStore.captureSession()
        assertFalse(session.loggedIn)
        assertNull(TokenStore.token)
        assertEquals(generation + 1, session.generation)
        assertEquals(listOf("tok-a"), TokenStore.pendingLogouts().map { it.token })
    }

    /**
     * An attempt cancelled before saving cannot log in; a fresh attempt that is still current can.
     */
    @Test fun loginAttemptSavesOnlyWhileCurrent() {
        val first = TokenStore.beginLoginAttempt()
        TokenStore.cancelLoginAttempts()
        assertFalse(TokenStore.saveLoginIfCurrent(first, "tok-a", 7L, null, null, null, null, "driver"))
        assertFalse(TokenStore.isLoggedIn())

        val second = TokenStore.beginLoginAttempt()
        assertTrue(TokenStore.saveLoginIfCurrent(second, "tok-a", 7L, null, null, null, null, "driver"))
        assertTrue(TokenStore.isLoggedIn())
    }

    /**
     * A newer attempt makes the older one stale. Finishing the older one leaves the newer active,
     * and only finishing the newer one ends it.
     */
    @Test fun finishingAnOlderAttemptKeepsTheNewerAttemptActive() {
        val older = TokenStore.beginLoginAttempt()
        val newer = TokenStore.beginLoginAttempt()
        assertFalse(TokenStore.isLoginAttemptCurrent(older))
        TokenStore.finishLoginAttempt(older)
        assertTrue(TokenStore.hasActiveLoginAttempt())
        TokenStore.finishLoginAttempt(newer)
        assertFalse(TokenStore.hasActiveLoginAttempt())
    }

    /**
     * Logging out the current session sets all four preparation flags, clears the login and queues
     * tok-a.
     */
    @Test fun logoutOfTheCurrentSessionClearsItAndRecordsTheRevocation() {
        login()
        val prep = TokenStore.persistPendingLogoutAndClear(TokenStore.captureRequestSession())
        assertEquals(DriverLogoutPreparation(true, true, true, true), prep)
        assertFalse(TokenStore.isLoggedIn())
        assertEquals(listOf("tok-a"), TokenStore.pendingLogouts().map { it.token })
    }

    /**
     * A request whose token differs from its captured account sets no flag and changes neither the
     * session nor the queue.
     */
    @Test fun logoutWhoseTokenDoesNotMatchItsSnapshotChangesNothing() {
        login()
        val request = TokenStore.captureRequestSession()
        val forged = DriverAuthenticatedRequest("other-token", request.account)
        assertEquals(DriverLogoutPreparation(false, false, false, false), TokenStore.persistPendingLogoutAndClear(forged))
        assertTrue(TokenStore.isLoggedIn())
        assertTrue(TokenStore.pendingLogouts().isEmpty())
    }

    /**
     * Saving the same token again makes the earlier snapshot stale, so nothing is queued and the
     * session stays logged in.
     */
    @Test fun staleLogoutAfterReloginWithTheSameTokenIsRefused() {
        login()
        val stale = TokenStore.captureRequestSession()
        login() // same token saved again by a newer login
        assertFalse(TokenStore.persistPendingLogoutAndClear(stale).pendingRecorded)
        assertTrue(TokenStore.isLoggedIn())
        assertTrue(TokenStore.pendingLogouts().isEmpty())
    }

    /**
     * After a login with another account, the stale logout still queues tok-a but sets only the
     * third flag, and owner 8 stays logged in.
     */
    @Test fun staleLogoutAfterAnotherLoginRecordsRevocationButKeepsTheNewAccount() {
        login()
        val stale = TokenStore.captureRequestSession()
        login(token = "tok-b", uid = 8L)
        val prep = TokenStore.persistPendingLogoutAndClear(stale)
        assertEquals(DriverLogoutPreparation(false, false, true, false), prep)
        assertEquals(8L, TokenStore.captureSession().ownerUid)
        assertEquals(listOf("tok-a"), TokenStore.pendingLogouts().map { it.token })
    }

    /**
     * tok-a and tok-b are both queued; logging in again with tok-a takes it off the queue, leaving
     * tok-b.
     */
    @Test fun loggingInWithAQueuedTokenWithdrawsItsRevocation() {
        login()
        TokenStore.persistPendingLogoutAndClear(TokenStore.captureRequestSession())
        login(token = "tok-b", uid = 8L)
        TokenStore.persistPendingLogoutAndClear(TokenStore.captureRequestSession())
        login()
        assertEquals(listOf("tok-b"), TokenStore.pendingLogouts().map { it.token })
    }

    /**
     * After logout the queued token is REVOKE. Once the same token is current again it becomes
     * PROTECT_CURRENT_TOKEN, and after removePendingLogout succeeds it is GONE.
     */
    @Test fun pendingLogoutDispositionProtectsTheTokenInUse() {
        login()
        TokenStore.persistPendingLogoutAndClear(TokenStore.captureRequestSession())
        val pending = TokenStore.pendingLogouts().single()
        assertEquals(PendingLogoutDisposition.REVOKE, TokenStore.pendingLogoutDisposition(pending))
        // the same token becomes current again without passing through saveLogin
        TokenStore.uid = 7L
        TokenStore.token = "tok-a"
        assertEquals(PendingLogoutDisposition.PROTECT_CURRENT_TOKEN, TokenStore.pendingLogoutDisposition(pending))
        assertTrue(TokenStore.removePendingLogout(pending))
        assertEquals(PendingLogoutDisposition.GONE, TokenStore.pendingLogoutDisposition(pending))
    }
}
