/*
 * Launches MainActivity under Robolectric after Backend.reset() and checks the app update offer,
 * steered by the installed build the package manager shadow reports. startedIntentAfterUpdateClick
 * waits for the update button, clicks it, waits for the download file in the cache and returns the
 * next activity the app starts. The two install tests differ only in whether install permission is
 * granted. The version tests rewrite the shadow package's longVersionCode: before launch for the
 * automatic check, and between clicks for the about screen's manual check.
 */
package com.syrania.youxiaojiang.driver.ui

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.Backend
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.MainActivity
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The update host against the stand-in backend, whose newest driver build is 2140 "2.1.40" (the app is 2131). */
@RunWith(AndroidJUnit4::class)
class AppUpdateHostTest {
    /**
     * Empty rule, because activities are launched by ActivityScenario or DriverSteps. The rule
     * only finds, clicks and waits on their compose content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() = Backend.reset()

    private fun startedIntentAfterUpdateClick(): Intent {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The offer appears only after the automatic check answers, so the helper waits up to
            // 10 s for the button instead of asserting at once.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("立即更新").fetchSemanticsNodes().isNotEmpty() }
            // The host's own intent is the activity's; only the install step starts another one.
            shadowOf(app).clearNextStartedActivities()
            rule.onNodeWithText("立即更新").performClick()
            var started: Intent? = null
            // nextStartedActivity removes the intent it returns, so the also block keeps it while
            // the lambda reports that one was found. A second read would return null.
            rule.waitUntil(10_000) { shadowOf(app).nextStartedActivity?.also { started = it } != null }
            // The file name carries build 2140, and a non-empty length shows the download wrote
            // data before the install step ran.
            assertTrue(File(app.cacheDir, "app_update/yxj-driver-2140.apk").length() > 0)
            // Returning from inside use still closes the scenario.
            return started!!
        }
    }

    @Test
    fun withoutInstallPermissionTheDownloadOpensThePermissionSettings() {
        // No install permission was granted, so the app sends the user to the unknown-sources
        // settings screen instead of the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, startedIntentAfterUpdateClick().action)
    }

    @Test
    fun withInstallPermissionTheDownloadGoesToTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val intent = startedIntentAfterUpdateClick()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun theCurrentVersionIsNotOffered() {
        // Setting the installed build to 2140 makes it equal to the server's newest, so no offer
        // should appear.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2140
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            // An absence cannot be waited for directly. The test therefore waits until OkHttp has
            // no running calls, so the check has answered, and lets composition settle again
            // before asserting.
            rule.waitUntil(10_000) { NetworkModule.okHttp.dispatcher.runningCallsCount() == 0 }
            rule.waitForIdle()
            // Matched by substring because the offer title carries more text around this phrase.
            assertTrue(rule.onAllNodesWithText("发现新版本", substring = true).fetchSemanticsNodes().isEmpty())
            rule.onNodeWithText("速配通配送服务端").assertExists()
        }
    }

    @Test
    fun theAboutScreenChecksOnDemand() {
        DriverSteps.storedSession()
        DriverSteps.launch(rule, tab = "我的").use {
            rule.onNodeWithText("关于与更新").performScrollTo().performClick()
            rule.onNodeWithText("当前版本 v2.1.31 (2131)").assertExists()
            // Raising the build after the screen shows 2131 makes the next manual check answer up
            // to date. Lowering it back makes the following check offer the update again, so one
            // screen covers both answers.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2140
            rule.onNodeWithText("检查更新").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("已是最新版本").fetchSemanticsNodes().isNotEmpty() }
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2131
            rule.onNodeWithText("检查更新").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("立即更新").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
