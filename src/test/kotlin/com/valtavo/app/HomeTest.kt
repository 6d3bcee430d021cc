/*
 * Exercises the Home screen for a standard device whose subscription ends in two days. The tests
 * cover VPN consent before connecting, connecting and disconnecting with the power button, and
 * connecting by picking a server on the Servers tab. They also cover the expiry banner as the
 * stored token is swapped for one-day and expired tokens, the stored auto-connect switch, and what
 * a new view model picks up after the activity is recreated: the running tunnel and dismissed
 * messages. A language switch made through the view model must re-render Home at once. Waits go
 * through env.waitFor, which runs the looper and the UI until a condition holds.
 */
package com.valtavo.app

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
class HomeTest {
    /**
     * The "dt-standard-2days" token gives the two-day expiry text checked below.
     */
    @get:Rule(order = 0) val env = AppEnvironment(device = "dt-standard-2days")
    @get:Rule(order = 1) val rule = env.rule

    private fun str(id: Int, vararg args: Any) = env.ctx.getString(id, *args)

    /**
     * The power button has no text, so it is found by its content description.
     */
    private fun tapPower() = rule.onNodeWithContentDescription(str(R.string.home_power_button)).performClick()

    @Test
    fun powerButtonAsksConsentConnectsAndDisconnects() {
        // A non-null prepare intent means consent is still needed; the environment's default of
        // null means consent was already given.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        tapPower()
        // Nothing connects until the user's consent comes back.
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals("android.net.VpnService", consent.intent.action)
        // No service has started yet, so nothing connects before consent.
        assertNull(shadowOf(env.ctx).peekNextStartedService())
        // Feeds RESULT_OK back to the activity as if the user had agreed.
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        env.waitFor { rule.vm.vpnStatus.value == "connected" }
        // The service's broadcast reached Home.
        rule.onNodeWithText(str(R.string.home_connected), substring = true).assertExists()
        rule.onNodeWithText(str(R.string.home_tap_to_disconnect)).assertExists()

        tapPower()
        // Waits for the service to stop before checking the status and the text.
        env.waitFor { env.host.service == null }
        assertEquals("disconnected", rule.vm.vpnStatus.value)
        rule.onNodeWithText(str(R.string.home_disconnected), substring = true).assertExists()
    }

    @Test
    fun serverPickedWhileDisconnectedConnects() {
        rule.onNodeWithText(str(R.string.tab_servers)).performClick()
        // Tapping a server while disconnected both selects it and connects.
        rule.onNodeWithText("Frankfurt").performClick()
        env.waitFor { rule.vm.vpnStatus.value == "connected" }
        assertEquals("de-fra-1", rule.vm.connectedServerId.value)
        // The pending connect is cleared once the connection is made.
        assertEquals(false, rule.vm.pendingConnect.value)
        // Picking a server goes back to Home.
        rule.onNodeWithText(str(R.string.home_connected), substring = true).assertExists()
    }

    @Test
    fun expiryBannerTellsDaysTomorrowExpiredAndOpensTheAccountPage() {
        env.waitFor { rule.vm.accountStatus.value != null }
        // Quantity 2 selects the plural form and 2 fills it in.
        val inTwoDays = env.ctx.resources.getQuantityString(R.plurals.home_expiry_in_days, 2, 2)
        rule.onNodeWithText(inTwoDays).assertExists()
        // Swaps in a one-day token and reloads, then waits for the days count to become 1.
        SecureStorage.saveDeviceToken(env.ctx, "dt-standard-1day")
        rule.vm.loadAccount()
        env.waitFor { rule.vm.getDaysUntilExpiry() == 1 }
        rule.onNodeWithText(str(R.string.home_expiry_tomorrow)).assertExists()
        // An expired token brings the days count to 0 and the banner text changes to the expired
        // one.
        SecureStorage.saveDeviceToken(env.ctx, "dt-trial-expired")
        rule.vm.loadAccount()
        env.waitFor { rule.vm.getDaysUntilExpiry() == 0 }
        // Tapping the expired banner asks the backend for a login token and opens the portal URL
        // with it.
        rule.onNodeWithText(str(R.string.home_expiry_expired)).performScrollTo().performClick()
        env.waitFor { env.backend.issuedLoginTokens.isNotEmpty() }
        val token = env.backend.issuedLoginTokens.keys.single()
        env.waitFor { env.host.openedUrls() == listOf("https://portal.example/account/login?token=$token") }
        // An expired subscription blocks connecting and sends the device back to activation.
        tapPower()
        // Pressing power with an expired subscription sends the app to activation instead of
        // connecting.
        env.waitFor { rule.vm.currentScreen.value == AppViewModel.Screen.ACTIVATION }
        rule.onNodeWithText(str(R.string.error_activation_key_expired)).assertExists()
        assertFalse(SecureStorage.hasToken(env.ctx))
        // No service was started for that press.
        assertNull(shadowOf(env.ctx).peekNextStartedService())
    }

    @Test
    fun autoConnectToggleIsStored() {
        // One tap turns auto-connect off, so it is stored on by default.
        rule.onNodeWithTag("home_auto_connect_switch").performScrollTo().performClick()
        assertFalse(SecureStorage.loadAutoReconnect(env.ctx))
    }

    @Test
    fun aRestartedViewModelAdoptsTheRunningTunnel() {
        tapPower()
        env.waitFor { rule.vm.vpnStatus.value == "connected" }
        // A fresh view model after the activity is recreated.
        rule.activity.viewModelStore.clear()
        rule.activityRule.scenario.recreate()
        // Checked right after recreate, with no wait, so the new view model must report the
        // running tunnel as soon as it exists.
        assertEquals("connected", rule.vm.vpnStatus.value)
        // Traffic counters keep updating in the new view model.
        env.waitFor { rule.vm.sessionDownload.value > 0 }
        assertEquals(1, env.vpn.sessions.size)
    }

    @Test
    fun dismissedMessageStaysDismissedAfterTheViewModelRestarts() {
        env.waitFor { rule.vm.visibleMessages.value.isNotEmpty() }
        rule.onNodeWithText("Scheduled maintenance").assertExists()
        // Clicks the node whose content description is the message title.
        rule.onNodeWithContentDescription("Scheduled maintenance").performScrollTo().performClick()
        rule.onNodeWithText("Scheduled maintenance").assertDoesNotExist()
        rule.activity.viewModelStore.clear()
        rule.activityRule.scenario.recreate()
        env.waitFor { rule.vm.visibleMessages.value.isNotEmpty() }
        // The dismissal is kept under the message id, so the new view model still treats it as
        // dismissed.
        assertTrue(rule.vm.isMessageDismissed("msg-maintenance"))
        rule.onNodeWithText("Scheduled maintenance").assertDoesNotExist()
    }

    @Test
    fun languageSwitchShowsHomeInRussianAtOnce() {
        // A Russian-configured context gives the expected strings independent of the default
        // locale.
        val russian = env.ctx.createConfigurationContext(
            Configuration(env.ctx.resources.configuration).apply { setLocale(Locale("ru")) }
        )
        rule.onNodeWithText(str(R.string.home_welcome_to)).assertExists()
        // Called on the view model with no recreate; the next assertion needs the Russian text at
        // once.
        rule.vm.setAppLanguage("ru")
        rule.onNodeWithText(russian.getString(R.string.home_welcome_to)).assertExists()
        rule.onNodeWithText(russian.getString(R.string.tab_account)).assertExists()
    }
}
