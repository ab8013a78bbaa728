/*
 * Each test resets Backend, launches MainActivity, and clicks the later button on the first dialog
 * before touching the form. toastAfter records the toast count, runs an action and waits for a
 * newer toast, so each assertion reads the toast that action raised. The tests cover on-screen
 * refusals of a work number and of a short phone, then SMS and password logins that reach the
 * server and leave the app logged out.
 */
package com.syrania.youxiaojiang.driver.ui.screens.login

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syrania.youxiaojiang.driver.Backend
import com.syrania.youxiaojiang.driver.MainActivity
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/**
 * The login screen against the stand-in backend. DriverLoginContract's hidden literals stay empty, so a
 * non-empty work number is refused on screen and a login that reaches the server stops at the token check.
 */
@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * lateinit because the scenario is launched in setUp and closed in tearDown.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        Backend.reset()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Each test starts only after this button has appeared and been clicked, so no dialog is
        // shown while the form is used.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("稍后").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("稍后").performClick()
    }

    @After
    fun tearDown() = scenario.close()

    private fun toastAfter(action: () -> Unit): String {
        // Counting instead of clearing keeps earlier toasts. Only a count above the earlier value
        // ends the wait.
        val before = ShadowToast.shownToastCount()
        action()
        rule.waitUntil(10_000) { ShadowToast.shownToastCount() > before }
        // The latest toast is returned, which is the one this action raised unless another
        // appeared during the wait.
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun nonEmptyWorkNumberIsRefusedOnScreen() {
        rule.onNodeWithText("手机号").performTextInput(Backend.PHONE)
        rule.onNodeWithText("工号").performTextInput(Backend.WORK_NO)
        assertEquals("请输入3-20位工号，只能包含字母、数字和下划线", toastAfter { rule.onNodeWithText("获取验证码").performScrollTo().performClick() })
    }

    @Test
    fun shortPhoneIsRefused() {
        rule.onNodeWithText("手机号").performTextInput("1380013")
        // Seven digits is too short for a phone number, so the phone check refuses it.
        assertEquals("请填写正确手机号", toastAfter { rule.onNodeWithText("获取验证码").performScrollTo().performClick() })
    }

    @Test
    fun smsCodeThenSmsLoginStopsAtTheTokenCheck() {
        // Cleared first so the code read below is the one this request produced. The !! fails if
        // it stayed null.
        Backend.lastSmsCode = null
        rule.onNodeWithText("手机号").performTextInput(Backend.PHONE)
        // The toast shows the phone masked, with only its first three and last four digits
        // visible.
        assertEquals("验证码已发送至 138****8000", toastAfter { rule.onNodeWithText("获取验证码").performScrollTo().performClick() })
        rule.onNodeWithText("验证码").performTextInput(Backend.lastSmsCode!!)
        val result = toastAfter { rule.onNodeWithText("登 录").performScrollTo().performClick() }
        assertEquals("登录令牌格式无效", result)
        // After the token check fails, TokenStore still reports the app as logged out.
        assertFalse(TokenStore.isLoggedIn())
    }

    @Test
    fun passwordLoginStopsAtTheTokenCheck() {
        rule.onNodeWithText("密码登录").performClick()
        rule.onNodeWithText("手机号").performTextInput(Backend.PHONE)
        rule.onNodeWithText("密码").performTextInput(Backend.PASSWORD)
        val result = toastAfter { rule.onNodeWithText("登 录").performScrollTo().performClick() }
        assertEquals("登录令牌格式无效", result)
        assertFalse(TokenStore.isLoggedIn())
    }
}
