package com.syrania.youxiaojiang.driver

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.content.ContextCompat
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.client.android.Intents
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the app under Robolectric (its host here) against the stand-in backend, outside `mvn test`.
 * Boots DriverApp and MainActivity, then runs the steps in -Dsteps (see README), printing the texts on
 * screen, each new toast, notification and spoken text, and writing PNGs to target/screens/.
 * With -Dsession=stored it first logs the seed driver in and stores the session as a login would.
 * Not a test (the name does not end in Test):  mvn -q test-compile exec:exec@launch -Dsession=stored
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h720dp-xhdpi")
class AppLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()
    private var toasts = 0
    private val notified = mutableSetOf<String>()
    private var clockTime = 0L

    @Test
    fun run() {
        Backend.start()
        val stored = System.getProperty("session") == "stored"
        if (stored) Backend.storeSession()
        // The driver allows what the app asks for at its first start (the system's permission dialogs).
        shadowOf(DeviceHost.app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
        )
        DeviceHost.startProviders()
        // The app's own start again, now with the stored session, as the next launch would run it.
        if (stored) DeviceHost.app.onCreate()
        clockTime = System.currentTimeMillis()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            pass(1_500)
            show("start", scenario)
            for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                println("--- $step")
                val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "type" -> arg.split('=', limit = 2).let { (label, text) -> node { onAllNodesWithText(label) }.performTextInput(text) }
                    "click" -> node { onAllNodesWithText(arg) }.also { runCatching { it.performScrollTo() } }.performClick()
                    "desc" -> node { onAllNodesWithContentDescription(arg) }.performClick()
                    "toggle" -> node { onAllNodes(isToggleable()) }.performClick()
                    "find" -> find(arg)
                    "fix" -> arg.split(',').let { (lat, lng) -> DeviceHost.fix(lat.toDouble(), lng.toDouble()) }
                    "photo" -> DeviceHost.answerCamera(rule, scenario)
                    "scan" -> DeviceHost.answerScanner(rule, scenario, arg)
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "offline" -> DeviceHost.offline()
                    "online" -> DeviceHost.online()
                    "wait" -> pass(arg.toLong())
                    "shot" -> show(arg, scenario)
                    else -> error("unknown step $step")
                }
                pass(300)
            }
        }
    }

    /**
     * Lets [millis] pass while the app runs: network, main looper, services it asked for, and what it showed meanwhile.
     * The main looper's clock (Handler delays, WorkManager's delayed work) and the compose clock (each `delay` in an
     * effect) move with the real time that went by, as on a device.
     */
    private fun pass(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            DeviceHost.giveNetwork()
            val now = System.currentTimeMillis()
            val elapsed = now - clockTime
            clockTime = now
            ShadowLooper.idleMainLooper(elapsed, TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeBy(elapsed)
            DeviceHost.runRequestedServices()
            report()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        rule.waitForIdle()
    }

    /** The first node [find] gives, once there is one (up to 15 s). */
    private fun node(find: ComposeTestRule.() -> SemanticsNodeInteractionCollection): SemanticsNodeInteraction {
        val end = System.currentTimeMillis() + 15_000
        while (rule.find().fetchSemanticsNodes().isEmpty() && System.currentTimeMillis() < end) pass(100)
        return rule.find().onFirst()
    }

    /** Scrolls the lazy list that holds [text] until it is composed. */
    private fun find(text: String) {
        val lists = rule.onAllNodes(hasScrollToIndexAction())
        check((0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToNode(hasText(text, substring = true)) }.isSuccess }) {
            "no list holds $text"
        }
    }

    /** Prints each toast, notification and spoken text since the last call. */
    private fun report() {
        DeviceHost.answerSpeech().forEach { println("speech: $it") }
        if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        val manager = DeviceHost.app.getSystemService(NotificationManager::class.java)
        shadowOf(manager).allNotifications.forEach { n ->
            val text = "${n.extras.getCharSequence("android.title")} | ${n.extras.getCharSequence("android.text")}"
            if (notified.add("${n.`when`}:$text")) println("notification: $text")
        }
    }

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

/**
 * What Android does for the app and Robolectric does not: the manifest's providers at process start,
 * the services the app starts, the network and the speech engine, and the device's answers (location fix,
 * camera, scanner). Tests use it too.
 */
object DeviceHost {
    val app: DriverApp get() = ApplicationProvider.getApplicationContext()
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)!!
    private val given = mutableSetOf<ConnectivityManager.NetworkCallback>()
    private var engine: TextToSpeech? = null
    private var spoken = 0

    /** androidx.startup's provider, which runs the initializers that the manifest names (WorkManager's). */
    fun startProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    /** Creates and starts each service the app asked for, and stops the ones it stopped or that stopped themselves. */
    fun runRequestedServices() {
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
                .withIntent(intent).startCommand(0, ++startId)
        }
        generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
        services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    /**
     * Gives each network callback registered since (the app's, WorkManager's) the active network, with internet,
     * validated and not blocked, as Android does on each registration; nothing while offline.
     */
    fun giveNetwork() {
        val shadow = shadowOf(connectivity)
        val callbacks = shadow.networkCallbacks.toList()
        given.retainAll(callbacks)
        val network = connectivity.activeNetwork ?: return
        if (given.containsAll(callbacks)) return
        val capabilities = NetworkCapabilities(connectivity.getNetworkCapabilities(network))
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            .forEach { shadowOf(capabilities).addCapability(it) }
        shadow.setNetworkCallbacksEnabled(false) // the calls below are the ones Android makes; Robolectric's would repeat some
        shadow.setNetworkCapabilities(network, capabilities)
        (callbacks - given).forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, capabilities)
            it.onBlockedStatusChanged(network, false)
        }
        given += callbacks
    }

    /** The network goes: the stand-in is stopped and each callback hears onLost. */
    fun offline() {
        Backend.stop()
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).setDefaultNetworkActive(false)
        given.forEach { it.onLost(network) }
        given.clear()
    }

    /** The network is back: the stand-in starts again (from its seed) and the next [giveNetwork] gives it out. */
    fun online() {
        Backend.start()
        shadowOf(connectivity).setDefaultNetworkActive(true)
    }

    /** The speech engine reports ready, as a device's does once the app creates it; returns what it spoke since. */
    fun answerSpeech(): List<String> {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return emptyList()
        if (tts !== engine) {
            engine = tts
            spoken = 0
            shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        val texts = shadowOf(tts).spokenTextList
        return texts.drop(spoken).also { spoken = texts.size }
    }

    /** Location permission granted and a fresh, accurate GPS fix at [lat], [lng]. */
    fun fix(lat: Double = 31.2304, lng: Double = 121.4737) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 10f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(ContextCompat.getSystemService(app, LocationManager::class.java)).simulateLocation(fix)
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

    /** The next activity the app started for a result, waited for, which must be [action]. */
    fun nextRequest(rule: ComposeTestRule, scenario: ActivityScenario<MainActivity>, action: String): Intent {
        var request: Intent? = null
        rule.waitUntil(10_000) {
            scenario.onActivity { request = shadowOf(it).nextStartedActivityForResult?.intent ?: request }
            request != null
        }
        check(request!!.action == action) { "expected $action, the app started ${request!!.action}" }
        return request!!
    }
}
