// The start command's host (README, ./start.sh): runs the app under Robolectric as a phone would, with the backend
// and VPN stand-ins, keeps the main looper going in real time and takes commands from standard input until EOF.
package com.valtavo.stubs

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val (backend, vpn) = startStandIns()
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
        val scenario = ActivityScenario.launch(MainActivity::class.java)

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
                command(line.trim(), scenario)
            } catch (e: Throwable) {
                System.err.println("error: $line: ${e.message?.lineSequence()?.first()}")
            }
            System.out.flush()
        }
        scenario.close()
        host.stop()
        backend.stop()
        vpn.close()
    }

    private fun command(line: String, scenario: ActivityScenario<MainActivity>) {
        val verb = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "")
        when (verb) {
            "tap" -> rule.onAllNodes(hasText(arg) or hasContentDescription(arg), useUnmergedTree = true)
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
            "network" -> host.setNetwork(DeviceHost.Net.valueOf(arg.uppercase()))
            "" -> Unit
            else -> System.err.println("error: unknown command: $line")
        }
    }

    /** Lets [ms] of real time pass for the app and prints what appeared outside its window. */
    private fun step(ms: Long) {
        host.idle(ms, realTime = true)
        rule.waitForIdle()
        host.notificationText()?.takeIf { it != lastNotification }?.let {
            lastNotification = it
            println("notification: $it")
        }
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
