package com.valtavo.app

import android.content.res.Configuration
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule(order = 0) val env = AppEnvironment(device = "dt-premium-pixel")
    /**
     * Taken from the environment so both rules share one compose rule; the environment's getter
     * creates it on first read.
     */
    @get:Rule(order = 1) val rule = env.rule

    private fun str(id: Int) = env.ctx.getString(id)

    private fun openAccount() {
        // Switches tabs only once the account status has loaded, so the assertions see loaded
        // values instead of racing the load.
        env.waitFor { rule.vm.accountStatus.value != null }
        rule.onNodeWithText(str(R.string.tab_account)).performClick()
    }

    /**
     * Scrolls before clicking because rows lower in the tab may be off screen; performScrollTo
     * needs a scrollable ancestor.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun showsPlanExpiryAndDevices() {
        openAccount()
        rule.onNodeWithText("Premium", substring = true).assertExists()
        // Count 30 selects the plural form and 30 fills it in, giving the exact text the app
        // builds for 30 days in the current locale.
        rule.onNodeWithText(env.ctx.resources.getQuantityString(R.plurals.account_expiry_in_days, 30, 30)).assertExists()
        // Matched as a substring, since the node's text holds more around these characters.
        rule.onNodeWithText("3 / 5", substring = true).assertExists()
        rule.onNodeWithText("Pixel 8").assertExists()
        rule.onNodeWithText("Work laptop").assertExists()
        rule.onNodeWithText(str(R.string.account_unknown_device)).assertExists()
        rule.onNodeWithText(str(R.string.account_this_device)).assertExists()
    }

    @Test
    fun settingsPersist() {
        openAccount()
        tap(str(R.string.account_protocol_stealth))
        rule.onNodeWithText(str(R.string.account_protocol_stealth)).assertIsSelected()
        tap(str(R.string.account_kill_switch_title))
        // One tap turns the kill switch off, so it starts out on.
        rule.onNodeWithText(str(R.string.account_kill_switch_title)).assertIsOff()
        tap(str(R.string.account_constant_frame_size_title))
        tap(str(R.string.account_adaptive_dummy_traffic_title))
        tap(str(R.string.account_bypass_ru_title))
        rule.onNodeWithText(str(R.string.account_bypass_ru_title)).assertIsOn()
        // Picking the stealth protocol is stored as transport mode 2.
        assertEquals(2, SecureStorage.loadTransportMode(env.ctx))
        assertFalse(SecureStorage.loadKillSwitch(env.ctx))
        assertEquals(true, SecureStorage.loadStealthConstantPadding(env.ctx))
        assertEquals(true, SecureStorage.loadStealthDummyTraffic(env.ctx))
        assertEquals(true, SecureStorage.loadBypassRuIps(env.ctx))
    }

    @Test
    fun russianAppliesAtOnceAndAfterARestart() {
        // A Russian-configured context yields the expected Russian strings whatever the JVM's
        // default locale is.
        val russian = env.ctx.createConfigurationContext(
            Configuration(env.ctx.resources.configuration).apply { setLocale(Locale("ru")) }
        )
        openAccount()
        tap(russian.getString(R.string.account_language_russian))
        rule.onNodeWithText(russian.getString(R.string.account_sign_out)).performScrollTo().assertExists()
        // Clearing the store and recreating the activity forces a new AppViewModel, so the Russian
        // text after it must come from storage, not from memory.
        rule.activity.viewModelStore.clear()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText(russian.getString(R.string.tab_home)).assertExists()
        assertEquals("ru", rule.vm.appLanguage.value)
    }

    @Test
    fun manageSubscriptionOpensTheLoginTokenUrlAndSignOutReturnsToActivation() {
        openAccount()
        tap(str(R.string.account_manage_subscription))
        // Waits until the backend has issued a token; single() then fails if more than one was
        // issued.
        env.waitFor { env.backend.issuedLoginTokens.isNotEmpty() }
        val token = env.backend.issuedLoginTokens.keys.single()
        env.waitFor { env.host.openedUrls() == listOf("https://portal.example/account/login?token=$token") }
        tap(str(R.string.account_sign_out))
        rule.onNodeWithText(str(R.string.activation_hello_again)).assertExists()
        // Sign-out must also reach the backend, which marks the device inactive.
        env.waitFor { env.backend.deviceState("dt-premium-pixel")?.active == false }
    }
}
