/*
 * A Compose UI test for the preferences screen, reached from the me tab. It seeds a radius through
 * the API, waits until the screen shows it, then changes the slider and the first switch and
 * saves. The radius is checked on the server through preference(). The switch is checked in
 * DriverNotificationPreferenceStore. Reopening the screen then shows that both the server value
 * and the local switch states are loaded back.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverPreferenceUpdateRequest
import com.syrania.youxiaojiang.driver.data.store.DriverNotificationPreferenceStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Preferences: radius to and from the server, sound and vibration kept locally. */
@RunWith(AndroidJUnit4::class)
class PreferenceTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    @Test
    fun savedThenReloaded() {
        // A radius other than the screen's start value (10), so the wait below ends only once the load is in.
        runBlocking { NetworkModule.driverP2Api.savePreference(DriverPreferenceUpdateRequest(15, true, true)) }
        DriverSteps.meRow(rule, "接单偏好").use {
            DriverSteps.waitFor(rule, "偏好设置")
            DriverSteps.waitFor(rule, "最大接单距离：15 公里")
            // waitForIdle lets the loaded values reach the slider and switches before they are
            // changed.
            rule.waitForIdle()
            // The slider is the node that defines SetProgress; the action sets it straight to 20
            // without a drag gesture.
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
            // The first switch must start on; clicking it turns it off, which the store read below
            // shows is the sound setting.
            rule.onAllNodes(isToggleable())[0].assertIsOn().performClick()
            rule.onNodeWithText("保存设置").performScrollTo().performClick()
            DriverSteps.waitForToast(rule, "保存成功")
            // The saved radius goes to the server as 20, not just into the screen.
            assertEquals(20, runBlocking { NetworkModule.driverP2Api.preference() }.maxDistanceKm)
            // Sound is kept in the local store, not in the request sent to the server.
            assertFalse(DriverNotificationPreferenceStore.soundEnabled())

            rule.onNodeWithContentDescription("返回").performClick()
            DriverSteps.waitFor(rule, "接单偏好")
            // performScrollTo is used because the row can lie below the visible part of the me
            // tab.
            rule.onNodeWithText("接单偏好").performScrollTo().performClick()
            DriverSteps.waitFor(rule, "最大接单距离：20 公里")
            rule.waitForIdle()
            // After reloading, the first switch stays off and the second, left untouched, stays
            // on.
            rule.onAllNodes(isToggleable())[0].assertIsOff()
            rule.onAllNodes(isToggleable())[1].assertIsOn()
        }
    }
}
