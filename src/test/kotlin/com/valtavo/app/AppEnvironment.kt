package com.valtavo.app

import android.app.Application
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.valtavo.stubs.BackendStub
import com.valtavo.stubs.DeviceHost
import com.valtavo.stubs.StartCommand
import com.valtavo.stubs.VpnServerStub
import java.util.Locale
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowVpnService

/**
 * The phone around the app in a test: clean storage, the backend and VPN stand-ins with the app's
 * API settings pointed at them, VPN consent given, Wi-Fi up; with [device], a device activated
 * earlier; with [backendUp] false, the backend is down (its port kept for a later start). Runs before
 * the activity starts (rule order 0).
 */
class AppEnvironment(
    private val device: String? = null,
    private val backendUp: Boolean = true
) : ExternalResource() {
    /**
     * These are set in before() and are not valid until then.
     */
    lateinit var backend: BackendStub
    lateinit var vpn: VpnServerStub
    lateinit var host: DeviceHost
    val ctx: Application get() = ApplicationProvider.getApplicationContext()

    // The activity's compose rule, for tests that show the app (declared after this rule).
    private var ui: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>? = null
    /**
     * The compose rule is made once and cached, so the test's rule field and waitFor's idling use
     * the same rule.
     */
    val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>
        get() = ui ?: createAndroidComposeRule<MainActivity>().also { ui = it }

    override fun before() {
        // androidx keeps the first test's Application in a static factory; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Storage written by an earlier test in the same sandbox is not carried over.
        for (name in listOf("vpn_secure", "vpn_tunnel_service_state")) {
            // commit writes synchronously, so the clear is finished before the app reads storage.
            ctx.getSharedPreferences(name, 0).edit().clear().commit()
        }
        val (b, v) = StartCommand.startStandIns()
        backend = b
        vpn = v
        SecureStorage.saveApiUrl(ctx, backend.url)
        // The fallback starts out equal to the primary, so a test that breaks one of them still
        // reaches the backend.
        SecureStorage.saveFallbackApiUrl(ctx, backend.url)
        // Privacy is accepted and the token saved, so the app opens as an activated device.
        device?.let {
            SecureStorage.acceptPrivacy(ctx)
            SecureStorage.saveDeviceToken(ctx, it)
        }
        // The stop happens after the URLs are saved, so they still name the port a later start can
        // reuse.
        if (!backendUp) backend.stop()
        // A null prepare result means VPN consent is already granted.
        ShadowVpnService.setPrepareResult(null)
        host = DeviceHost(ctx)
    }

    /**
     * Lets real time pass, with the main looper, the services and the UI's recompositions running,
     * until [done] holds.
     */
    fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean) {
        // The timeout is measured in wall-clock time, not the app's clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out after $timeoutMs ms" }
            // Time is let through in slices of 50 ms of real time.
            host.idle(50, realTime = true)
            // ui is null in tests that never show the app.
            ui?.waitForIdle()
        }
    }

    override fun after() {
        // A language switch changes the JVM's default locale, which outlives the test.
        Locale.setDefault(Locale.US)
        host.stop()
        backend.stop()
        vpn.close()
    }
}

/** The activity's view model, the one AppRoot shows. */
val AndroidComposeTestRule<*, MainActivity>.vm: AppViewModel
    get() = ViewModelProvider(activity)[AppViewModel::class.java]
