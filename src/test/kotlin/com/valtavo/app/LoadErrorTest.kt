/*
 * Starts with a stored device but the backend down, so the first load fails and its error is
 * shown. After the backend restarts on the port it had, the Retry button must load both servers
 * and the account and clear the error.
 */
package com.valtavo.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoadErrorTest {
    @get:Rule(order = 0) val env = AppEnvironment(device = "dt-premium-pixel", backendUp = false)
    @get:Rule(order = 1) val rule = env.rule

    @Test
    fun backendDownShowsTheLoadErrorAndRetryLoadsOnceItIsBack() {
        env.waitFor { rule.vm.loadError.value.isNotEmpty() }
        val errors = listOf(R.string.error_load_servers, R.string.error_load_account).map { env.ctx.getString(it) }
        // Either load may fail first, so either of the two texts is accepted.
        assertTrue(rule.vm.loadError.value in errors)
        rule.onNodeWithText(rule.vm.loadError.value).assertExists()
        // Same port, because the stored API URLs still point at it.
        env.backend.start(env.backend.port)
        rule.onNodeWithText(env.ctx.getString(R.string.common_retry)).performClick()
        env.waitFor { rule.vm.servers.value.isNotEmpty() && rule.vm.accountStatus.value != null }
        // A successful retry resets the error to the empty string.
        assertEquals("", rule.vm.loadError.value)
    }
}
