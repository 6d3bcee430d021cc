/*
 * Covers the first start of an environment built without a device: the privacy screen, its policy
 * and terms links, and how the activation code field formats what is typed.
 */
package com.valtavo.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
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
    @get:Rule(order = 1) val rule = env.rule
    private val ctx get() = env.ctx

    /**
     * Tapping Get started must reach the activation screen, which is checked by its greeting.
     */
    private fun acceptPrivacy() {
        rule.onNodeWithText(ctx.getString(R.string.common_get_started)).performClick()
        rule.onNodeWithText(ctx.getString(R.string.activation_hello_again)).assertExists()
    }

    @Test
    fun firstStartShowsPrivacyAndAcceptingLeadsToActivation() {
        // A substring match, as the agreement text holds the policy link's words among other
        // words.
        rule.onNodeWithText(ctx.getString(R.string.privacy_policy), substring = true).assertExists()
        acceptPrivacy()
        assertTrue(SecureStorage.isPrivacyAccepted(ctx))
        assertEquals(AppViewModel.Screen.ACTIVATION, rule.vm.currentScreen.value)
    }

    @Test
    fun policyAndTermsLinksOpenTheirPages() {
        val agree = rule.onNodeWithText(ctx.getString(R.string.privacy_policy), substring = true)
        val text = agree.fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the text's layout, which gives
        // character positions to click.
        agree.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        for (link in listOf(R.string.privacy_policy, R.string.privacy_terms)) {
            // Clicks the centre of each link's first character, policy then terms, so the opened
            // URLs come in that order.
            val box = layouts.first().getBoundingBox(text.indexOf(ctx.getString(link)))
            agree.performTouchInput { click(box.center) }
        }
        assertEquals(
            listOf("https://app-site.example/privacy.html", "https://app-site.example/terms.html"),
            env.host.openedUrls()
        )
    }

    @Test
    fun activationFieldKeepsSixteenUpperCaseLettersAndDigitsInDashedBlocks() {
        acceptPrivacy()
        // The input has twenty letters and digits, with lowercase, a dash and a space. The field
        // upper-cases them, drops the separators, keeps the first 16 and groups them by four, so
        // "78KL" is lost.
        rule.onNode(hasSetTextAction()).performTextInput("ab-cd 12ef34gh56ij78kl")
        rule.onNode(hasSetTextAction()).assert(
            SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("ABCD-12EF-34GH-56IJ"))
        )
    }
}
