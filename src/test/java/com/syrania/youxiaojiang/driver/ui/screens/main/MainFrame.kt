package com.syrania.youxiaojiang.driver.ui.screens.main

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.syrania.youxiaojiang.driver.Backend
import com.syrania.youxiaojiang.driver.MainActivity
import com.syrania.youxiaojiang.driver.data.api.DriverP1Api
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Steps shared by the tests of issue 6 (main frame, plaza, ongoing, me): a stored session, then the main screen. */
internal object MainFrame {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Seed data, test WorkManager and the seed driver's stored session (so the app opens on "main"). */
    fun storedSession() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        Backend.reset()
        Backend.storeSession()
    }

    /** Starts the app, dismisses the offered update and opens the bottom [tab] when given. */
    fun launch(rule: ComposeTestRule, tab: String? = null): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(rule, "稍后")
        rule.onNodeWithText("稍后").performClick()
        tab?.let { rule.onNodeWithText(it).performClick() }
        return scenario
    }

    /** Location permission granted and a fresh, accurate GPS fix where the driver stands. */
    fun preciseFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2304; longitude = 121.4737; accuracy = 10f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    /** A call to the stand-in made with the stored session, outside the screens. */
    fun <T> api(call: suspend DriverP1Api.() -> T): T = runBlocking { NetworkModule.driverP1Api.call() }

    fun waitFor(rule: ComposeTestRule, text: String, substring: Boolean = false) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitForToast(rule: ComposeTestRule, text: String) =
        rule.waitUntil(30_000) { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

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

    /** Scrolls the tab's lazy list until a node matching [matcher] is composed. */
    fun scrollTo(rule: ComposeTestRule, matcher: SemanticsMatcher) {
        rule.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(matcher)
    }
}
