package com.syrania.youxiaojiang.driver

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app under Robolectric (its host here) against the stand-in backend, outside `mvn test`.
 * Boots DriverApp and MainActivity, then runs the steps in -Dsteps (e.g. "click:稍后;shot:main"; also
 * "type:手机号=13800138000" and "wait:2000"), printing the texts on screen and writing PNGs to target/screens/.
 * With -Dsession=stored it first logs the seed driver in and stores the session as a login would.
 * Not a test (the name does not end in Test):  mvn -q test-compile exec:exec@launch -Dsession=stored
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        Backend.start()
        if (System.getProperty("session") == "stored") Backend.storeSession()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            Thread.sleep(1_500)
            show("start", scenario)
            for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "type" -> arg.split('=', limit = 2).let { (label, text) -> node(label).performTextInput(text) }
                    "click" -> node(arg).also { runCatching { it.performScrollTo() } }.performClick()
                    "wait" -> Thread.sleep(arg.toLong())
                    "shot" -> show(arg, scenario)
                    else -> error("unknown step $step")
                }
            }
        }
    }

    private fun node(text: String) = rule.onAllNodesWithText(text).onFirst()

    private fun show(name: String, scenario: ActivityScenario<MainActivity>) {
        rule.waitForIdle()
        println("=== screen '$name' ===")
        // The texts of the activity's window and of any dialog window above it, in layout order.
        fun texts(node: SemanticsNode): List<String> =
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                node.children.flatMap(::texts)
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> texts(root).forEach { println("  $it") } }
        scenario.onActivity { activity ->
            val window = activity.window
            val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            val out = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("png: ${out.path}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
