/*
 * Shows a consent screen with a logo, a wordmark, a checkbox followed by an agreement sentence
 * whose two link phrases open web pages, and a button that calls vm.acceptPrivacy. One local state
 * value, accepted, sets both the checkbox icon and whether the button is shown at full opacity and
 * responds to taps. All content is laid out under an overridden density, so dp sizes and text grow
 * with screen width. Two weighted spacers split the leftover height above and below the content.
 */
package com.valtavo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavo.app.AppViewModel
import com.valtavo.app.R

@Composable
fun PrivacyScreen(vm: AppViewModel) {
    // Starts as true, so the box is already checked and the button already works on first display.
    // The remember call keeps the value across recompositions but not when the composition itself
    // is recreated, because it is not saveable state.
    var accepted by remember { mutableStateOf(true) }
    // Read here during composition because the click lambda below runs outside composition, where
    // LocalUriHandler.current cannot be read.
    val uriHandler = LocalUriHandler.current

    //  String resources
    val getStarted    = stringResource(R.string.common_get_started)
    // These four strings are joined in the order prefix, policy, separator, terms to make one
    // sentence, so each translation has to read correctly in that order.
    val privacyPrefix = stringResource(R.string.privacy_agree_prefix)
    val privacyPolicy = stringResource(R.string.privacy_policy)
    val privacySep    = stringResource(R.string.privacy_separator)
    val privacyTerms  = stringResource(R.string.privacy_terms)

    // Width-relative density: 360dp always spans the full screen width
    val currentDensity = LocalDensity.current
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Scales density so that 360 layout dp always span the full screen width. On a 411dp-wide
    // screen at density 2.625, scaledDensity.density is 2.625 * 411 / 360 ≈ 2.997, so 360.dp
    // maps to about 1079px, the full width. The font scale is kept, so sp values still follow the
    // user's text size setting.
    val scaledDensity = remember(currentDensity, screenWidthDp) {
        Density(currentDensity.density * screenWidthDp / FIGMA_BASE_WIDTH, currentDensity.fontScale)
    }

    // Every dp and sp inside this block is converted to pixels with scaledDensity rather than the
    // device density, and that includes the fixed spacer heights and image sizes.
    CompositionLocalProvider(LocalDensity provides scaledDensity) {
    Box(Modifier.fillMaxSize().background(Background)) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {

            // ── logo ─────────────────────────────────────────────────────
            Spacer(Modifier.weight(131.5f))
            Image(painter = painterResource(R.drawable.v_logo), contentDescription = null,
                modifier = Modifier.size(128.dp), contentScale = ContentScale.Fit)

            Spacer(Modifier.height(16.dp))

            // ── wordmark ─────────────────────────────────────────────────
            Image(
                painter = painterResource(R.drawable.figma_logo_vectorvpn),
                contentDescription = null,
                modifier = Modifier.size(140.dp, 43.dp),
                contentScale = ContentScale.Fit)

            // ── checkbox + text ──────────────────────────────────────────
            Spacer(Modifier.height(122.dp))
            // Start padding 34dp, icon 25dp, gap 9dp and text 258dp add up to 326dp of the row's
            // width.
            Row(Modifier.fillMaxWidth().padding(start = 34.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                // Only the 25dp icon toggles accepted, so tapping the sentence never changes the
                // checkbox. Color.Unspecified draws both checkbox drawables in their own colors
                // with no tint.
                Icon(
                    painter = painterResource(
                        if (accepted) R.drawable.ic_checkbox_checked
                        else      R.drawable.ic_checkbox_unchecked),
                    contentDescription = null,
                    modifier = Modifier.size(25.dp).clickable { accepted = !accepted },
                    tint     = Color.Unspecified)
                Spacer(Modifier.width(9.dp))

                // prefix/separator: 13sp Montserrat light;
                // links: 13sp Montserrat semibold, underlined, annotated with their URL
                val agreeStr = buildAnnotatedString {
                    withStyle(SpanStyle(color = Color.White, fontSize = 13.sp,
                        fontWeight = FontWeight.Light, fontFamily = MontserratFamily)) {
                        append(privacyPrefix)
                    }
                    // The "url" annotation covers only the text appended before the matching
                    // pop(). Without that pop(), the separator and the terms link would also fall
                    // inside this range.
                    pushStringAnnotation("url", "https://app-site.example/privacy.html")
                    withStyle(SpanStyle(color = Color.White, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold, fontFamily = MontserratFamily,
                        textDecoration = TextDecoration.Underline)) {
                        append(privacyPolicy)
                    }
                    pop()
                    withStyle(SpanStyle(color = Color.White, fontSize = 13.sp,
                        fontWeight = FontWeight.Light, fontFamily = MontserratFamily)) {
                        append(privacySep)
                    }
                    pushStringAnnotation("url", "https://app-site.example/terms.html")
                    withStyle(SpanStyle(color = Color.White, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold, fontFamily = MontserratFamily,
                        textDecoration = TextDecoration.Underline)) {
                        append(privacyTerms)
                    }
                    pop()
                }
                // A tap gives a character offset. Querying from offset to offset returns only
                // annotations that cover that character. A tap on the prefix or the separator gets
                // an empty list, so firstOrNull yields null and nothing opens.
                ClickableText(
                    text     = agreeStr,
                    modifier = Modifier.width(258.dp),
                    style    = TextStyle(lineHeight = 18.8.sp),
                    onClick  = { offset ->
                        agreeStr.getStringAnnotations("url", offset, offset)
                            .firstOrNull()?.let { uriHandler.openUri(it.item) }
                    })
            }

            // ── "Get Started" button  52dp high ──────────────────────────
            // gradient: #236DDF → #0558D8
            // opacity 100% if accepted, 40% if not; clickable only when accepted
            // text: Montserrat 17 semibold white
            Spacer(Modifier.height(41.5.dp))
            // Both gradient stops are dimmed to 40% alpha rather than swapped for a grey, so
            // Background shows through and the button looks faded while keeping its colors.
            val btnBg = if (accepted)
                Brush.verticalGradient(listOf(Color(0xFF236DDFL), Color(0xFF0558D8L)))
            else
                Brush.verticalGradient(listOf(
                    Color(0xFF236DDFL).copy(alpha = 0.4f),
                    Color(0xFF0558D8L).copy(alpha = 0.4f)))
            // Modifier order matters here. Padding before fillMaxWidth leaves 32dp margins on each
            // side. Clip before background rounds the fill. A 26dp radius is half the 52dp height,
            // which gives fully round ends. The clickable is attached only when accepted, so taps
            // on the dimmed button do nothing.
            Box(Modifier
                .padding(horizontal = 32.dp)
                .fillMaxWidth().height(52.dp).clip(RoundedCornerShape(26.dp))
                .background(btnBg)
                .then(if (accepted) Modifier.clickable { vm.acceptPrivacy() } else Modifier),
                contentAlignment = Alignment.Center) {
                // The 17sp size is scaled by both the width-based density and the user's font
                // scale. A large font setting can therefore push the label past the 52dp button
                // height.
                Text(getStarted, color = Color.White, fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = MontserratFamily)
            }

            // The weighted spacers share the leftover height 131.5 to 68. For example, with
            // 199.5dp free, 131.5dp goes above the logo and 68dp below the button. If the fixed
            // content is taller than the screen, both spacers get zero height.
            Spacer(Modifier.weight(68f))
        }
    }
    } // CompositionLocalProvider
}
