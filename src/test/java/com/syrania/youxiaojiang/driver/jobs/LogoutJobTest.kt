/*
 * Drives the real UI of MainActivity to log out from the "我的" tab, then checks the local session
 * and the server token. Logging out clears TokenStore at once and records the token as a pending
 * logout. A background call then revokes the token and removes the pending entry. If that call
 * fails, the entry stays and is sent again at the next app start.
 */
package com.syrania.youxiaojiang.driver.jobs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.Backend
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.MainActivity
import com.syrania.youxiaojiang.driver.data.session.serializeDriverLogin
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.data.ws.ChatWs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The me tab's logout clears the local session at once and revokes the token on the server, retrying at the next start. */
@RunWith(AndroidJUnit4::class)
class LogoutJobTest {
    /**
     * The rule is an empty compose rule because each test launches MainActivity itself through
     * ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before fun setUp() = DriverSteps.startWithStoredSession()

    @After fun tearDown() {
        Backend.reset()
        ChatWs.resetRuntimeAfterTest()
    }

    /**
     * Waits up to 10 s for at least one node with this text to appear.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the main screen, then the me tab's logout and its confirmation. [beforeLogout] runs with the tab open. */
    private fun logoutFromTheMeTab(beforeLogout: () -> Unit = {}) = ActivityScenario.launch(MainActivity::class.java).use {
        // Dismisses the "稍后" prompt that covers the main screen before the tabs can be used.
        waitFor("稍后")
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText("我的").performClick()
        waitFor("退出登录")
        beforeLogout()
        // Scrolls first, because the logout entry may sit below the visible part of the tab.
        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        // Confirms in the dialog that follows.
        rule.onNodeWithText("退出").performClick()
        // The local session is already gone when the click returns, before any server call
        // finishes.
        assertFalse(TokenStore.isLoggedIn())
        waitFor("登 录")
    }

    @Test fun logoutClearsTheSessionAtOnceAndRevokesTheTokenOnTheServer() {
        val token = TokenStore.token!!
        // Checks that the token is valid on the server before logging out, so the later 401 comes
        // from the revocation.
        assertEquals(200, DriverSteps.statusWithToken("api/v2/auth/me", token))
        logoutFromTheMeTab()
        // The pending list empties only after the revocation request has been sent.
        DriverSteps.waitUntil("revocation sent") { TokenStore.pendingLogouts().isEmpty() }
        assertEquals(401, DriverSteps.statusWithToken("api/v2/auth/me", token))
    }

    @Test fun aRevokeThatFailsStaysPendingAndIsRetriedAtTheNextStart() {
        val token = TokenStore.token!!
        // The backend stops after the tab is open but before logout, so only the revocation call
        // fails.
        logoutFromTheMeTab { Backend.stop() }
        Thread.sleep(1_000L)
        runBlocking { serializeDriverLogin {} } // waits for the background retry to finish
        // The failed revocation leaves exactly this token in the pending list.
        assertEquals(listOf(token), TokenStore.pendingLogouts().map { it.token })

        Backend.reset()
        // Calling onCreate stands for the next start, which retries the pending logouts.
        DriverSteps.app.onCreate()
        DriverSteps.waitUntil("revocation retried") { TokenStore.pendingLogouts().isEmpty() }
        assertEquals(401, DriverSteps.statusWithToken("api/v2/auth/me", token))
    }
}
