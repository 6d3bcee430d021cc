/*
 * Shows the activation screen where the user types a 16-character code and starts activation. Its
 * layout is drawn against a fixed design width by swapping in a rescaled density for the whole
 * tree. The code lives in local state and is cleaned on every keystroke. The view model supplies
 * two flows, the in-progress flag and the error text, and the screen calls back into it only
 * through activate. Links open external pages through the platform URI handler.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavo.app.AppViewModel
import com.valtavo.app.R
import kotlin.text.isLetterOrDigit
import kotlin.text.take

/**
 * Reads its state from AppViewModel and sends the code back only through activate. Call it from
 * composition with a live view model.
 */
@Composable
fun ActivationScreen(vm: AppViewModel) {
    // collectAsState recomposes the screen each time the flag changes, so the button switches
    // between its label and a spinner.
    val isActivating by vm.isActivating.collectAsState()
    // Used with isNotBlank below, so an empty or whitespace-only value means no error is shown.
    val activationError by vm.activationError.collectAsState()
    val uriHandler = LocalUriHandler.current
    // Held with remember rather than saved state, so the typed code starts empty again whenever
    // this composable re-enters composition.
    var code by remember { mutableStateOf("") }

    val currentDensity = LocalDensity.current
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Scale density so the layout matches a 360dp-wide design.
    val figmaDensity = remember(currentDensity, screenWidthDp) {
        // Multiplies the real density by screenWidthDp / FIGMA_BASE_WIDTH. For example, with a
        // base of 360 and a 720dp-wide screen, every dp below is drawn twice as large in pixels.
        // fontScale is carried over, so the user's text-size setting still applies on top. The
        // remember keys recompute this when the width changes, as on rotation.
        Density(
            density = (currentDensity.density * screenWidthDp) / FIGMA_BASE_WIDTH,
            fontScale = currentDensity.fontScale
        )
    }

    // onValueChange caps the code at 16 characters, so in practice this means exactly 16. It also
    // turns false during activation, which blocks repeat taps.
    val enabled = code.length >= 16 && !isActivating

    // Every dp and sp value inside this block is measured in design units through the rescaled
    // density. Because sp uses density times fontScale, text grows with screen width too.
    CompositionLocalProvider(LocalDensity provides figmaDensity) {
        Box(Modifier.fillMaxSize().background(Background)) {
            // verticalScroll keeps the lower controls reachable when the scaled content is taller
            // than the screen.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Spacer(Modifier.height(74.5.dp))
                Image(
                    painter = painterResource(R.drawable.v_logo),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(128.dp)
                )
                Spacer(Modifier.height(32.dp))
                Text(
                    stringResource(R.string.activation_hello_again),
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = MontserratFamily,
                    lineHeight = 29.7.sp
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.activation_enter_code),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Light,
                    fontFamily = MontserratFamily,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.width(292.dp)
                )
                Spacer(Modifier.height(37.5.dp))
                // The field stores only the cleaned, raw characters. Any separators the user sees
                // come from ActivationCodeVisualTransformation, not from the stored value.
                OutlinedTextField(
                    value = code,
                    onValueChange = { input ->
                        code = input.uppercase()
                            .filter { it.isLetterOrDigit() }
                            .take(16)
                    },
                    modifier = Modifier.width(281.dp).height(56.dp),
                    textStyle = TextStyle(
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = MontserratFamily
                    ),
                    placeholder = {
                        Text(
                            "XXXX - XXXX - XXXX - XXXX",
                            fontSize = 14.sp,
                            fontFamily = MontserratFamily
                        )
                    },
                    visualTransformation = ActivationCodeVisualTransformation,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        cursorColor = Color.White,
                        focusedBorderColor = Color(0x33FFFFFF),
                        unfocusedBorderColor = Color(0x33FFFFFF),
                        focusedPlaceholderColor = Color(0x66FFFFFF),
                        unfocusedPlaceholderColor = Color(0x66FFFFFF)
                    ),
                    shape = RoundedCornerShape(16.dp)
                )
                Spacer(Modifier.height(12.dp))
                // Tapping this text opens an external page through the URI handler rather than
                // navigating inside the app.
                Text(
                    stringResource(R.string.activation_forgot_password),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = MontserratFamily,
                    modifier = Modifier
                        .width(281.dp)
                        .clickable { uriHandler.openUri("https://vpn-app.example/forgot") }
                )
                // The spacer and message are added only for a non-blank error, so the layout does
                // not reserve space when there is none.
                if (activationError.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        activationError,
                        color = Error,
                        fontSize = 12.sp,
                        fontFamily = MontserratFamily,
                        modifier = Modifier.width(281.dp)
                    )
                }
                Spacer(Modifier.height(12.dp))
                // clip must come before background so the gradient takes the rounded shape. The
                // alpha dims the button to 40% whenever it is disabled.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 32.dp)
                        .fillMaxWidth()
                        .height(52.dp)
                        .clip(RoundedCornerShape(26.dp))
                        .alpha(if (enabled) 1f else 0.4f)
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(Color(0xFF3C83FF), Color(0xFF236DDF))
                            )
                        )
                        .then(
                            if (enabled) {
                                // The click handler is attached only while enabled. A disabled
                                // button, including one that is mid-activation, therefore ignores
                                // taps. The value passed is the stored 16-character code without
                                // any visual separators.
                                Modifier.clickable { vm.activate(code) }
                            } else Modifier
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Swaps the label for a spinner while the view model reports activation in
                    // progress. The box keeps its fixed 52dp height, so the layout does not jump.
                    if (isActivating) {
                        CircularProgressIndicator(
                            Modifier.size(24.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            stringResource(R.string.common_get_started),
                            color = Color.White,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = MontserratFamily
                        )
                    }
                }
                Spacer(Modifier.height(42.dp))
                // The prompt and the sign-up link sit in one row so they read as one sentence.
                // Only the second text is clickable.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(
                        stringResource(R.string.activation_no_account),
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = MontserratFamily
                    )
                    Spacer(Modifier.width(2.dp))
                    Text(
                        stringResource(R.string.activation_sign_up),
                        color = SignUpBlue,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = MontserratFamily,
                        modifier = Modifier.clickable {
                            // Opens the sign-up page externally. This happens independently of the
                            // code entry and of the activation state.
                            uriHandler.openUri("https://vpn-app.example/signup")
                        }
                    )
                }
                // Bottom padding so the last row does not touch the screen edge when scrolled to
                // the end.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
