package com.syrania.youxiaojiang.driver.ui.screens.earning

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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Steps shared by the screen tests of issue 8: the seed driver's stored session, then the main screen. */
internal object FromMain {
    /** Seed data, test WorkManager and a stored session (before the activity starts, so it opens on "main"). */
    fun storedSession() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        Backend.reset()
        Backend.storeSession()
    }

    /** Starts the app, dismisses the offered update and taps the bottom [tab]. */
    fun tab(rule: ComposeTestRule, tab: String): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(rule, "稍后")
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText(tab).performClick()
        return scenario
    }

    /** Starts the app, opens the me tab and taps its [row]. */
    fun meRow(rule: ComposeTestRule, row: String): ActivityScenario<MainActivity> = tab(rule, "我的").also {
        waitFor(rule, row)
        rule.onNodeWithText(row).performScrollTo().performClick()
    }

    // Each check first runs what was posted to the main looper (coroutines resumed on the main thread).
    fun waitFor(rule: ComposeTestRule, text: String, substring: Boolean = false) =
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitForToast(rule: ComposeTestRule, text: String) =
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast()?.startsWith(text) == true }

    /** Scrolls to [matcher] once a reload has brought it into the list. */
    fun waitScrollTo(rule: ComposeTestRule, matcher: SemanticsMatcher) =
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); runCatching { scrollTo(rule, matcher) }.isSuccess }

    /** Scrolls the screen's lazy list until a node matching [matcher] is composed. */
    fun scrollTo(rule: ComposeTestRule, matcher: SemanticsMatcher) {
        rule.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(matcher)
    }
}
