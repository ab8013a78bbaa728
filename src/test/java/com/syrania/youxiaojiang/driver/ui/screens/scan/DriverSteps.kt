package com.syrania.youxiaojiang.driver.ui.screens.scan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.zxing.client.android.Intents
import com.syrania.youxiaojiang.driver.Backend
import com.syrania.youxiaojiang.driver.MainActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Steps shared by the screen tests of issue 7: a stored session, the device's answers (GPS fix, camera, scanner). */
internal object DriverSteps {
    private val app: Context get() = ApplicationProvider.getApplicationContext()

    /** Seed data, test WorkManager, the device permissions and a stored session (so the app opens on "main"). */
    fun storedSession() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // FileProvider keeps its roots in a static cache; each test has a new data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Backend.reset()
        Backend.storeSession()
        shadowOf(app as android.app.Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
        )
        here()
    }

    /** Starts the app and dismisses the offered update. */
    fun launch(rule: ComposeTestRule): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(rule, "稍后")
        rule.onNodeWithText("稍后").performClick()
        return scenario
    }

    /**
     * Opens [route] on the app's own navigation graph, for destinations that nothing in the app
     * links to yet. The graph's controller is the navigation observer on the activity's lifecycle.
     */
    fun open(app: ActivityScenario<MainActivity>, route: String) = app.onActivity { activity ->
        val registry = activity.lifecycle
        val observers = registry.javaClass.getDeclaredField("observerMap").apply { isAccessible = true }.get(registry)
        @Suppress("UNCHECKED_CAST")
        val nav = (observers as Iterable<Map.Entry<Any, Any>>).firstNotNullOf { findNav(it.key, 3) }
        nav.navigate(route)
    }

    private fun findNav(obj: Any?, depth: Int): NavController? {
        if (obj is NavController) return obj
        if (obj == null || depth == 0 || !obj.javaClass.name.startsWith("androidx.navigation")) return null
        return generateSequence<Class<*>>(obj.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
            .filterNot { java.lang.reflect.Modifier.isStatic(it.modifiers) || it.type.isPrimitive }
            .firstNotNullOfOrNull { f -> runCatching { f.isAccessible = true; findNav(f.get(obj), depth - 1) }.getOrNull() }
    }

    /** Opens a task's detail the way a driver does: the main screen's scan button, then its parcel code. */
    fun openTaskByScan(rule: ComposeTestRule, app: ActivityScenario<MainActivity>, code: String) {
        rule.onNodeWithText("📷").performClick()
        waitFor(rule, "重新扫码")
        rule.onNodeWithText("重新扫码").performClick()
        answerScanner(rule, app, code)
        waitFor(rule, "履约凭证")
    }

    /** A fresh, accurate GPS fix where the driver stands. */
    fun here() {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2304; longitude = 121.4737; accuracy = 10f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    /** The camera app: writes a small JPEG to the file behind the output URI and returns RESULT_OK. */
    fun answerCamera(rule: ComposeTestRule, scenario: ActivityScenario<MainActivity>) {
        val request = nextRequest(rule, scenario, MediaStore.ACTION_IMAGE_CAPTURE)
        @Suppress("DEPRECATION")
        val uri = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val file = File(File(app.filesDir, "pending_evidence"), uri.lastPathSegment!!)
        ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", file)
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent()) }
    }

    /** The scanner app: returns [code] as the scanned contents. */
    fun answerScanner(rule: ComposeTestRule, scenario: ActivityScenario<MainActivity>, code: String) {
        val request = nextRequest(rule, scenario, Intents.Scan.ACTION)
        val result = Intent().putExtra(Intents.Scan.RESULT, code).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE")
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, result) }
    }

    private fun nextRequest(rule: ComposeTestRule, scenario: ActivityScenario<MainActivity>, action: String): Intent {
        var request: Intent? = null
        rule.waitUntil(10_000) {
            scenario.onActivity { request = shadowOf(it).nextStartedActivityForResult?.intent ?: request }
            request != null
        }
        check(request!!.action == action) { "expected $action, the app started ${request!!.action}" }
        return request!!
    }

    fun waitFor(rule: ComposeTestRule, text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitForToast(rule: ComposeTestRule, text: String) =
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.contains(text) == true }
}
