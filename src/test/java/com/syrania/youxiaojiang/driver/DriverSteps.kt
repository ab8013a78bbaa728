package com.syrania.youxiaojiang.driver

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.syrania.youxiaojiang.driver.data.api.DriverP1Api
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The steps the tests share: a stored session, the main screen and its rows, the device's answers, waits. */
internal object DriverSteps {
    val app: DriverApp get() = DeviceHost.app

    /** Seed data, test WorkManager and the seed driver's stored session (so the app opens on "main"). */
    fun storedSession() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // FileProvider keeps its roots in a static cache; each test has a new data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Backend.reset()
        Backend.storeSession()
    }

    /** The stored session, then the app's own start again, as the next launch would run it. */
    fun startWithStoredSession() {
        storedSession()
        app.onCreate()
    }

    /** Camera and notifications allowed, and a GPS fix where the driver stands. */
    fun device() {
        grant(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        DeviceHost.fix()
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Starts the app, dismisses the offered update and opens the bottom [tab] when given. */
    fun launch(rule: ComposeTestRule, tab: String? = null): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(rule, "稍后")
        rule.onNodeWithText("稍后").performClick()
        tab?.let { rule.onNodeWithText(it).performClick() }
        return scenario
    }

    /** Starts the app, opens the me tab and taps its [row]. */
    fun meRow(rule: ComposeTestRule, row: String): ActivityScenario<MainActivity> = launch(rule, "我的").also {
        waitFor(rule, row)
        rule.onNodeWithText(row).performScrollTo().performClick()
    }

    /** Opens a task's detail the way a driver does: the main screen's scan button, then its parcel code. */
    fun openTaskByScan(rule: ComposeTestRule, app: ActivityScenario<MainActivity>, code: String) {
        rule.onNodeWithText("📷").performClick()
        waitFor(rule, "重新扫码")
        rule.onNodeWithText("重新扫码").performClick()
        DeviceHost.answerScanner(rule, app, code)
        waitFor(rule, "履约凭证")
    }

    /** On the evidence screen: a photo taken where the driver stands by [button], waited for until it is uploaded. */
    fun takePhoto(rule: ComposeTestRule, app: ActivityScenario<MainActivity>, button: String = "点击拍照") {
        waitFor(rule, button)
        DeviceHost.fix()
        rule.onNodeWithText(button).performClick()
        DeviceHost.answerCamera(rule, app)
        // The submit button turns on once the photo has been uploaded.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("确认提交").fetchSemanticsNodes().any { SemanticsProperties.Disabled !in it.config }
        }
    }

    /** A call to the stand-in made with the stored session, outside the screens. */
    fun <T> api(call: suspend DriverP1Api.() -> T): T = runBlocking { NetworkModule.driverP1Api.call() }

    // Each check first runs what was posted to the main looper (coroutines resumed on the main thread).
    fun waitFor(rule: ComposeTestRule, text: String, substring: Boolean = false) =
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitForToast(rule: ComposeTestRule, text: String) =
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    /** Lets the screen finish its reload: recomposition, then the app's requests, then their results. */
    fun settle(rule: ComposeTestRule) {
        rule.waitForIdle()
        rule.waitUntil(30_000) { NetworkModule.okHttp.dispatcher.runningCallsCount() == 0 }
        rule.waitForIdle()
    }

    /** Taps the [text] node of the tab's list after scrolling it into view (buttons at a card's foot sit under the bottom bar). */
    fun tap(rule: ComposeTestRule, text: String, index: Int = 0) {
        rule.onAllNodesWithText(text)[index].performScrollTo().performClick()
    }

    /** Scrolls the screen's lazy list until a node matching [matcher] is composed. */
    fun scrollTo(rule: ComposeTestRule, matcher: SemanticsMatcher) {
        rule.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(matcher)
    }

    /** Scrolls to [matcher] once a reload has brought it into the list. */
    fun waitScrollTo(rule: ComposeTestRule, matcher: SemanticsMatcher) =
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); runCatching { scrollTo(rule, matcher) }.isSuccess }

    /** Polls [done], letting the main looper run in between (tests without a compose rule). */
    fun waitUntil(what: String, timeoutMillis: Long = 15_000L, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for: $what")
            Thread.sleep(50L)
        }
    }

    /** Meets the constraints of the work the app queued under [uniqueName] and waits until all of it has finished. */
    fun runScheduledWork(uniqueName: String): List<WorkInfo> {
        val manager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        fun infos() = manager.getWorkInfosForUniqueWork(uniqueName).get()
        waitUntil("work $uniqueName") {
            infos().filter { it.state == WorkInfo.State.ENQUEUED }.forEach {
                if (it.runAttemptCount > 0) fail("work $uniqueName asked for a retry")
                driver.setAllConstraintsMet(it.id)
            }
            infos().let { all -> all.isNotEmpty() && all.all { it.state.isFinished } }
        }
        return infos()
    }

    /** HTTP status of a plain GET to the stand-in with [token], outside the app's client. */
    fun statusWithToken(path: String, token: String): Int =
        OkHttpClient().newCall(
            Request.Builder().url("https://api.courierhub.example/$path").header("Authorization", "Bearer $token").build(),
        ).execute().use { it.code }
}
