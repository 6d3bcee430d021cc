/*
 * Starts with no stored device token and walks the activation screen. A typed code is sent, the
 * backend's refusal text is shown and no token is saved. Then the forgot-password and sign-up
 * links open their URLs in the order they were tapped.
 */
package com.valtavo.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ActivationTest {
    /**
     * No device argument, so the app starts on activation.
     */
    @get:Rule(order = 0) val env = AppEnvironment()
    @get:Rule(order = 1) val rule = env.rule

    @Test
    fun typedCodeIsSentAndTheBackendsRefusalShown() {
        // The same label is tapped twice: here to move on, and after the code is typed to submit
        // it.
        rule.onNodeWithText(env.ctx.getString(R.string.common_get_started)).performClick()
        // hasSetTextAction finds the code field; onNode fails if more than one node matches.
        rule.onNode(hasSetTextAction()).performTextInput("abcd1234efgh5678")
        rule.onNodeWithText(env.ctx.getString(R.string.common_get_started)).performClick()
        // Waits for the backend's answer to set the error before the text is checked.
        env.waitFor { rule.vm.activationError.value.isNotEmpty() }
        rule.onNodeWithText("Activation code is invalid or already used").assertExists()
        assertFalse(SecureStorage.hasToken(env.ctx))

        rule.onNodeWithText(env.ctx.getString(R.string.activation_forgot_password)).performScrollTo().performClick()
        rule.onNodeWithText(env.ctx.getString(R.string.activation_sign_up)).performScrollTo().performClick()
        // The list order matches the tap order above.
        assertEquals(
            listOf("https://vpn-app.example/forgot", "https://vpn-app.example/signup"),
            env.host.openedUrls()
        )
    }
}
