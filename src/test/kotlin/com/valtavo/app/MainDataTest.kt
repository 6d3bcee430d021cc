package com.valtavo.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtavo.app.ui.openAccountPage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainDataTest {
    @get:Rule(order = 0) val env = AppEnvironment(device = "dt-premium-pixel")
    @get:Rule(order = 1) val rule = env.rule

    @Test
    fun mainLoadsServersAccountAndMessages() {
        // Both loads must be done before the plan and server names are checked.
        env.waitFor { rule.vm.servers.value.isNotEmpty() && rule.vm.accountStatus.value != null }
        assertEquals("Premium", rule.vm.accountStatus.value!!.plan)
        rule.onNodeWithText(env.ctx.getString(R.string.tab_servers)).performClick()
        rule.onNodeWithText("Amsterdam").assertExists()
        rule.onNodeWithText("Moscow").assertExists()
        // Only the messages that have not expired are listed.
        env.waitFor { rule.vm.visibleMessages.value.isNotEmpty() }
        // Only "msg-maintenance" remains; the others were dropped as expired.
        assertEquals(listOf("msg-maintenance"), rule.vm.visibleMessages.value.map { it.id })
    }

    @Test
    fun deviceRefusedOnTheStatusCheckWhileConnectedReturnsToActivation() {
        rule.vm.connect()
        // The tunnel must be up before the token is changed, so the refusal arrives during a
        // connected session.
        env.waitFor { rule.vm.vpnStatus.value == "connected" }
        // The API no longer knows the stored token; the tunnel's own session is still good.
        SecureStorage.saveDeviceToken(env.ctx, "dt-revoked")
        // Sixty seconds of the app's clock pass so that a status check comes due with the changed
        // token.
        env.host.idle(60_000)
        env.waitFor { rule.vm.currentScreen.value == AppViewModel.Screen.ACTIVATION }
        // The refusal shows the revoked-device text on the activation screen.
        assertEquals(env.ctx.getString(R.string.error_device_activation_revoked), rule.vm.activationError.value)
        rule.onNodeWithText(rule.vm.activationError.value).assertExists()
        // The running service is stopped as well, not just the screen switched.
        env.waitFor { env.host.service == null }
        assertFalse(SecureStorage.hasToken(env.ctx))
    }

    @Test
    fun accountPageOpensWithAFreshLoginToken() {
        val opened = mutableListOf<String>()
        // Collects opened URIs instead of launching anything, so the URL can be compared.
        val handler = object : androidx.compose.ui.platform.UriHandler {
            override fun openUri(uri: String) { opened += uri }
        }
        // openAccountPage suspends while the login token is fetched; runBlocking waits for it.
        runBlocking { openAccountPage(rule.vm, handler) }
        // single() asserts that exactly one token was issued for this one open.
        val token = env.backend.issuedLoginTokens.keys.single()
        assertEquals(listOf("https://portal.example/account/login?token=$token"), opened)
    }

    @Test
    fun signOutDeactivatesAndReturnsToActivation() {
        env.waitFor { rule.vm.accountStatus.value != null }
        rule.vm.logout()
        // The screen switches at once, while the backend call and the clearing of the token finish
        // later.
        assertEquals(AppViewModel.Screen.ACTIVATION, rule.vm.currentScreen.value)
        env.waitFor { env.backend.deviceState("dt-premium-pixel")?.active == false && !SecureStorage.hasToken(env.ctx) }
        // The old token is refused from now on.
        SecureStorage.saveDeviceToken(env.ctx, "dt-premium-pixel")
        assertTrue(runCatching { runBlocking { ApiClient(env.ctx).getStatus() } }.exceptionOrNull() is UnauthorizedException)
    }
}
