/*
 * Tests when a session-expiry event must still be acted on. shouldHandleDriverSessionExpiry
 * compares the cleared session carried by the event with the current one. It is handled while that
 * same session is current, and ignored after a new login or a later clear.
 */
package com.syrania.youxiaojiang.driver.data

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionExpiryTest {
    private val cleared = DriverAccountSession(0L, 5L, "", "driver", loggedIn = false)
    private val event = DriverSessionExpiryEvent(cleared, "登录已过期，请重新登录")

    @Test fun handledWhileTheClearedSessionIsStillCurrent() {
        assertTrue(shouldHandleDriverSessionExpiry(event, cleared))
    }

    @Test fun ignoredOnceTheDriverHasLoggedInAgain() {
        val relogged = DriverAccountSession(7L, 6L, "a".repeat(64), "driver", loggedIn = true)
        assertFalse(shouldHandleDriverSessionExpiry(event, relogged))
    }

    /**
     * Only the generation differs from the event's session, so a changed generation alone is
     * enough for the event to be ignored.
     */
    @Test fun ignoredWhenAnotherClearHasSinceMovedTheGeneration() {
        assertFalse(shouldHandleDriverSessionExpiry(event, cleared.copy(generation = 7L)))
    }
}
