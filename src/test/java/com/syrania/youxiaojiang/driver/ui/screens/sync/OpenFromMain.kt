package com.syrania.youxiaojiang.driver.ui.screens.sync

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.syrania.youxiaojiang.driver.Backend
import com.syrania.youxiaojiang.driver.MainActivity

/** Steps shared by the screen tests of issue 9: the seed driver's stored session, then the main screen. */
internal object OpenFromMain {
    /** Stores the session (before the activity starts, so the app opens on "main") and test WorkManager. */
    fun storedSession() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        Backend.reset()
        Backend.storeSession()
    }

    /** Starts the app and dismisses the offered update. */
    fun launch(rule: ComposeTestRule): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(rule, "稍后")
        rule.onNodeWithText("稍后").performClick()
        return scenario
    }

    /** Starts the app, opens the me tab and taps its [row]. */
    fun meRow(rule: ComposeTestRule, row: String): ActivityScenario<MainActivity> = launch(rule).also {
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText(row).performScrollTo().performClick()
    }

    fun waitFor(rule: ComposeTestRule, text: String, substring: Boolean = false) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
