package com.valtavo.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartScreensTest {
    @get:Rule(order = 0) val env = AppEnvironment()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val ctx get() = env.ctx

    private fun acceptPrivacy() {
        rule.onNodeWithText(ctx.getString(R.string.common_get_started)).performClick()
        rule.onNodeWithText(ctx.getString(R.string.activation_hello_again)).assertExists()
    }

    @Test
    fun firstStartShowsPrivacyAndAcceptingLeadsToActivation() {
        rule.onNodeWithText(ctx.getString(R.string.privacy_policy), substring = true).assertExists()
        acceptPrivacy()
        assertTrue(SecureStorage.isPrivacyAccepted(ctx))
        assertEquals(AppViewModel.Screen.ACTIVATION, rule.vm.currentScreen.value)
    }

    @Test
    fun activationFieldKeepsSixteenUpperCaseLettersAndDigitsInDashedBlocks() {
        acceptPrivacy()
        rule.onNode(hasSetTextAction()).performTextInput("ab-cd 12ef34gh56ij78kl")
        rule.onNode(hasSetTextAction()).assert(
            SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("ABCD-12EF-34GH-56IJ"))
        )
    }
}
