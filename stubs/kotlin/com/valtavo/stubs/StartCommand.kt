// The start command's host (README, ./start.sh): runs the app under Robolectric as a phone would, with the backend
// and VPN stand-ins, keeps the main looper going in real time and takes commands from standard input until EOF.
package com.valtavo.stubs

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtavo.app.MainActivity
import com.valtavo.app.SecureStorage
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartCommand {
    @get:Rule val rule = createEmptyComposeRule()

    private lateinit var host: DeviceHost
    private var lastNotification: String? = null
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var backend: BackendStub

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val (b, vpn) = startStandIns()
        backend = b
        SecureStorage.saveApiUrl(app, backend.url)
        SecureStorage.saveFallbackApiUrl(app, backend.url)
        // A device activated earlier: privacy accepted and one of the stand-in's device tokens stored.
        System.getProperty("start.device")?.takeIf { it.isNotBlank() }?.let {
            SecureStorage.acceptPrivacy(app)
            SecureStorage.saveDeviceToken(app, it)
        }
        // The user's VPN consent is given.
        ShadowVpnService.setPrepareResult(null)
        host = DeviceHost(app)
        scenario = ActivityScenario.launch(MainActivity::class.java)

        // Standard input is read on its own thread; the main thread keeps the app running meanwhile.
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(EOF)
        }
        while (true) {
            step(STEP_MS)
            val line = lines.poll(0, TimeUnit.MILLISECONDS) ?: continue
            if (line === EOF) break
            try {
                command(line.trim())
            } catch (e: Throwable) {
                System.err.println("error: $line: ${e.message?.lineSequence()?.first()}")
            }
            // What a command made the phone show at once, such as a restarted service's notification.
            report()
            System.out.flush()
        }
        scenario.close()
        host.stop()
        backend.stop()
        vpn.close()
    }

    private fun command(line: String) {
        val verb = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "")
        // `tap X Y`: two integers are a pixel of the window; anything else is a node's text.
        val point = Regex("(\\d+) (\\d+)").matchEntire(arg)?.groupValues?.drop(1)?.map { it.toFloat() }
        when (verb) {
            "tap" -> if (point != null) tapAt(point[0], point[1]) else
                rule.onAllNodes(hasText(arg) or hasContentDescription(arg), useUnmergedTree = true)
                    .onFirst().apply {
                        // A node below the fold is scrolled to first, as a user would.
                        runCatching { performScrollTo() }
                    }.performClick()
            "type" -> rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(arg)
            "wait" -> {
                val end = System.currentTimeMillis() + arg.toLong()
                while (System.currentTimeMillis() < end) step(STEP_MS)
            }
            "screen" -> rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
                .forEach { printTexts(it) }
            "shot" -> scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File(arg).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            "swipe" -> rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
                .onFirst().performTouchInput {
                    when (arg) {
                        "up" -> swipeUp()
                        "down" -> swipeDown()
                        else -> error("swipe up|down")
                    }
                }
            "network" -> host.setNetwork(DeviceHost.Net.valueOf(arg.uppercase()))
            "backend" -> when (arg) {
                "down" -> backend.stop()
                "up" -> backend.start(backend.port)
                else -> error("backend down|up")
            }
            // The system ends the service, then starts it again with no intent, as after a kill.
            "service" -> {
                require(arg == "restart") { "service restart" }
                host.stop()
                host.restartService()
            }
            // The same process: the stored settings stay, a running service keeps running.
            "relaunch" -> {
                scenario.close()
                scenario = ActivityScenario.launch(MainActivity::class.java)
            }
            "" -> Unit
            else -> System.err.println("error: unknown command: $line")
        }
    }

    /** A finger's tap at pixel [x],[y] of the window, the pixels that `shot` saves. */
    private fun tapAt(x: Float, y: Float) = scenario.onActivity { activity ->
        val root = activity.window.decorView
        val down = SystemClock.uptimeMillis()
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to down, MotionEvent.ACTION_UP to down + 50)) {
            val event = MotionEvent.obtain(down, time, action, x, y, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /** Lets [ms] of real time pass for the app and prints what appeared outside its window. */
    private fun step(ms: Long) {
        host.idle(ms, realTime = true)
        rule.waitForIdle()
        report()
    }

    /** Prints what appeared outside the app's window since the last look. */
    private fun report() {
        // A notification that went away and came back is printed again.
        val notification = host.notificationText()
        if (notification != lastNotification) notification?.let { println("notification: $it") }
        lastNotification = notification
        host.newToast()?.let { println("toast: $it") }
        host.openedUrls().forEach { println("opened: $it") }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("screen: $it") }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotEmpty()) println("screen: $it") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("screen: $it") }
        node.children.forEach { printTexts(it) }
    }

    companion object {
        private const val STEP_MS = 50L
        private val EOF = String(charArrayOf('\u0000'))

        /** Starts the VPN server and the backend that issues its session tokens. */
        fun startStandIns(): Pair<BackendStub, VpnServerStub> {
            var backend: BackendStub? = null
            val vpn = VpnServerStub(object : SessionAuthority {
                override fun deviceForSession(sessionToken: String, serverId: String) =
                    backend?.deviceForSession(sessionToken, serverId)
            })
            backend = BackendStub(File("stubs/backend-data.json"), vpn).also { it.start() }
            return backend to vpn
        }

        /** Runs [StartCommand] alone, so standard output holds only what the host prints. */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(StartCommand::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
