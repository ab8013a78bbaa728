/*
 * Opens the main screen, revokes the token on the server and makes two requests that return 401.
 * The app should clear TokenStore and switch to the login screen. HBRoot should show exactly one
 * expiry toast even though two 401s arrive.
 */
package com.syrania.youxiaojiang.driver.jobs

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.MainActivity
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.data.ws.ChatWs
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** A 401 clears the session; HBRoot shows the toast once and returns from the main screen to login. */
@RunWith(AndroidJUnit4::class)
class SessionExpiryJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before fun setUp() = DriverSteps.startWithStoredSession()

    @After fun tearDown() = ChatWs.resetRuntimeAfterTest()

    @Test fun aTokenRevokedOnTheServerEndsTheSessionWithOneToast() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Dismisses the "稍后" prompt and waits for the "任务广场" screen, so the main screen is
            // really showing before the session expires.
            DriverSteps.waitFor(rule, "稍后")
            rule.onNodeWithText("稍后").performClick()
            DriverSteps.waitFor(rule, "任务广场")
            runBlocking { NetworkModule.authApi.logout("Bearer ${TokenStore.token}") } // revoked elsewhere
            // Counts toasts from here on, so any toast shown earlier does not affect the check.
            val toastsBefore = ShadowToast.shownToastCount()
            // two 401s in a row; HBRoot's collector runs on the main thread, as on a device
            repeat(2) { NetworkModule.okHttp.newCall(Request.Builder().url(NetworkModule.BASE_URL + "api/v2/driver/stats").build()).execute().close() }
            DriverSteps.waitFor(rule, "登 录")
            assertFalse(TokenStore.isLoggedIn())
            // Two 401 responses must still produce exactly one toast.
            assertEquals(toastsBefore + 1, ShadowToast.shownToastCount())
            assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
        }
    }
}
