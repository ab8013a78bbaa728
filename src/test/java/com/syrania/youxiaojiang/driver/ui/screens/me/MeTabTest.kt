/*
 * Registers a dialer activity that accepts ACTION_DIAL with tel data, then opens the me tab and
 * waits for the profile, stats, rating and service phone. Clicking the phone is checked through
 * the intent it starts. The about row is opened and left with back. Logout, confirmed in its
 * dialog, must lead to the login screen with TokenStore logged out.
 */
package com.syrania.youxiaojiang.driver.ui.screens.me

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.DriverSteps
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The me tab's profile, today's stats, rating, service phone, links, logout. */
@RunWith(AndroidJUnit4::class)
class MeTabTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = DriverSteps.storedSession()

    @Test
    fun statsRatingPhoneLinksAndLogout() {
        // A dialer is installed, so the service phone can be dialed.
        val dialer = ComponentName("com.android.dialer", "com.android.dialer.Dialer")
        shadowOf(DriverSteps.app.packageManager).apply {
            addActivityIfNotPresent(dialer)
            // For ACTION_DIAL with a tel URI to resolve to this activity, the filter needs both
            // the default category and the tel scheme.
            addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        }
        DriverSteps.launch(rule, "我的").use { scenario ->
            DriverSteps.waitFor(rule, "张师傅")
            DriverSteps.waitFor(rule, "已送达")
            DriverSteps.waitFor(rule, "平均评分", substring = true)
            DriverSteps.waitFor(rule, "调度电话 400-820-6688")
            rule.onNodeWithText("调度电话 400-820-6688").performScrollTo().performClick()
            // The dashes are stripped, so the URI carries digits only.
            assertEquals("tel:4008206688", shadowOf(DriverSteps.app).nextStartedActivity.dataString)

            rule.onNodeWithText("关于与更新").performScrollTo().performClick()
            DriverSteps.waitFor(rule, "当前版本 v", substring = true)
            // Back goes through the activity's OnBackPressedDispatcher, as a system back would, to
            // leave the about screen.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            DriverSteps.waitFor(rule, "退出登录")
            rule.onNodeWithText("退出登录").performScrollTo().performClick()
            // The dialog's confirm button. The login screen is expected only after this click.
            rule.onNodeWithText("退出").performClick()
            DriverSteps.waitFor(rule, "登 录")
            assertFalse(TokenStore.isLoggedIn())
        }
    }
}
