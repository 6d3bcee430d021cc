package com.valtavo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavo.app.R

// ---------------------------------------------------------------------------
// Figma canvas width – all dp values in the frame are authored for 360 dp
// ---------------------------------------------------------------------------
internal const val FIGMA_BASE_WIDTH = 360f

// ---------------------------------------------------------------------------
// Color palette
// ---------------------------------------------------------------------------

// Backgrounds
val Background       = Color(0xFF10172A)   // #10172A
val Surface          = Color(0xFF121E37)   // #121E37
val TabBar           = Color(0xFF1D2031)   // #1D2031
/**
 * Alpha 0x26 is 38 of 255, about 15%.
 */
val InputBorder      = Color(0x266C6F7E)   // #6C6F7E at 15% opacity
val CardBorder       = Color(0x407E8A96)   // #7E8A96 at 25% opacity
val PillBorder       = Color(0xFF6C6F7E)   // #6C6F7E
val HomeCardBorder   = Color(0xFF7E8A96)   // #7E8A96

// Accent / Brand
val Brand            = Color(0xFF396AFC)   // #396AFC
val AccentBlue       = Color(0xFF236DDF)   // #236DDF
val SignUpBlue       = Color(0xFF185BFF)   // #185BFF

// Status
val Connected        = Color(0xFF14AE5C)   // #14AE5C
val AdGreen          = Color(0xFF005F26)   // #005F26
val DisconnectedStatusColor = Color(0xFFC12600) // #C12600
val Disconnected     = Color(0xFF6B7280)   // #6B7280
val Error            = Color(0xFFEF4444)   // #EF4444
val Warning          = Color(0xFFF59E0B)   // #F59E0B

// Text
val TextPrimary      = Color(0xFFFFFFFF)   // #FFF
val TextSecondary    = Color(0xFF7C7F90)   // #7C7F90
val TextPlaceholder  = Color(0x66FFFFFF)   // white at 40% opacity
val TabInactive      = Color(0xFF8A8A8F)   // #8A8A8F
val NoFavouritesText = Color(0xFF424262)   // #424262
val HeartInactive    = Color(0xFF7C7F90)   // #7C7F90
val HeartActive      = Color(0xFFEF4444)   // #EF4444

// Server list – load bars
val LoadBarGreen     = Color(0xFF14AE5C)   // #14AE5C  (same as Connected)
val LoadBarYellow    = Color(0xFFF59E0B)   // #F59E0B
val LoadBarRed       = Color(0xFFEF4444)   // #EF4444
/**
 * Same value as CardBorder.
 */
val LoadBarInactive  = Color(0x407E8A96)   // #7E8A96 at 25% opacity

// Misc
val WorldMapDot      = Color(0xFF286BD5)   // #286BD5
val UploadGreen      = Color(0xFF03D055)   // #03D055
val DownloadGreen    = Color(0xFF006026)   // #006026
val SignOutRed       = Color(0xFFE10000)   // #E10000
val DeviceBarTrack   = Color(0x33D9D9D9)   // #D9D9D9 at 20% opacity
val ProtocolDescText = Color(0xFF7C7F90)   // #7C7F90

// Chart
val ChartLine        = Color(0x8C236DDF)   // #236DDF at 55% opacity
val ChartFillDark    = Color(0xFF304B76)   // #304B76

// ---------------------------------------------------------------------------
// Typography – Montserrat family
// ---------------------------------------------------------------------------

val MontserratFamily = FontFamily(
    Font(R.font.montserrat_light,    FontWeight.Light),
    Font(R.font.montserrat_regular,  FontWeight.Normal),
    Font(R.font.montserrat_medium,   FontWeight.Medium),
    Font(R.font.montserrat_semibold, FontWeight.SemiBold),
    Font(R.font.montserrat_bold,     FontWeight.Bold)
)

val MuseoModernoFamily = FontFamily(
    Font(R.font.museomoderno_semibold, FontWeight.SemiBold)
)

val PoppinsFamily = FontFamily(
    Font(R.font.poppins_medium, FontWeight.Medium)
)

// ---------------------------------------------------------------------------
// Figma proportional scaling
//
// The Figma design was authored at 360 dp width.  On screens up to 600 dp
// wide, ALL dp-based sizes are scaled by the ratio  screenWidthDp / 360  so
// the layout keeps the design proportions.  Wider screens keep the platform
// density.
// ---------------------------------------------------------------------------

val MaxContentWidth = 480.dp

/**
 * Returns a [Density] scaled so that 1 dp in Figma-space maps to the
 * proportional number of physical pixels for the current screen width.
 *
 * On narrow screens (≤ 600 dp / phones) the density is scaled by
 * `screenWidth / 360` so that every dp value in the composable tree
 * follows the 360 dp design width.
 *
 * On wider screens the original density is kept unchanged.
 */
@Composable
fun rememberFigmaDensity(): Density {
    val base = LocalDensity.current
    // This is the current configuration's width, so it changes with orientation; a phone turned to
    // landscape can exceed 600 dp and fall back to the unscaled density.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Recomputed only when the base density or screen width changes, such as on rotation or a
    // display change.
    return remember(base, screenWidthDp) {
        // The 600 dp cutoff splits phones from wider screens; on a 411 dp phone with base density
        // 2.625 the new density is 411 × 2.625 / 360 ≈ 3.0, so 360 design dp span the full width.
        if (screenWidthDp <= 600) {
            // Phones: scale proportionally to screen width
            Density(
                density = screenWidthDp * base.density / FIGMA_BASE_WIDTH,
                fontScale = base.fontScale
            )
        } else {
            // Wider screens: keep original density
            base
        }
    }
}

/**
 * Wraps [content] inside a [CompositionLocalProvider] that uses the
 * Figma-scaled density.  All dp-based modifiers inside automatically
 * scale with the screen.
 *
 * Apply once at the top of each top-level screen composable.
 */
@Composable
fun FigmaScaled(content: @Composable () -> Unit) {
    // Every composable inside sees the scaled density, so dp sizes and also sp text are converted
    // with it; fontScale is carried over, so the user's font size setting still applies.
    CompositionLocalProvider(
        LocalDensity provides rememberFigmaDensity()
    ) {
        // Nesting another FigmaScaled inside would rescale from the already scaled density and
        // compound the factor.
        content()
    }
}

// ---------------------------------------------------------------------------
// Material 3 darkColorScheme
// ---------------------------------------------------------------------------

private val DarkColorScheme = darkColorScheme(
    primary               = AccentBlue,
    onPrimary             = Color.White,
    primaryContainer      = Surface,
    onPrimaryContainer    = Color.White,
    secondary             = Brand,
    background            = Background,
    onBackground          = TextPrimary,
    surface               = Surface,
    onSurface             = TextPrimary,
    surfaceVariant        = Surface,
    onSurfaceVariant      = TextSecondary,
    error                 = Error,
    onError               = Color.White,
    outline               = CardBorder,
    outlineVariant        = InputBorder
)

// ---------------------------------------------------------------------------
// Theme composable
// ---------------------------------------------------------------------------

@Composable
fun VpnTheme(content: @Composable () -> Unit) {
    // The theme always uses the dark scheme and ignores the system light or dark setting.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content
    )
}

// ---------------------------------------------------------------------------
// Shared TabBar composable
// Each tab: weight 1.0 in a Row, full bar height
// Icon: 24 × 24 dp
// Label: 10 sp Montserrat Medium, tracking −0.2 sp
// Active tab: label + icon coloured AccentBlue, others TextPrimary
// ---------------------------------------------------------------------------

@Composable
fun TabBar(
    tabs: List<Triple<String, String, Int>>,   // route, label, iconRes
    selectedTab: Int,
    onTabClick: (Int, String) -> Unit
) {
    // The navigation bar padding comes before height, so the 60 dp bar sits above the system
    // navigation area and the Background fill extends behind it.
    Row(
        modifier              = Modifier
            .fillMaxWidth()
            .background(Background)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .height(60.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        // A selectedTab outside the list's indices leaves every tab in TextPrimary.
        tabs.forEachIndexed { index, (route, label, iconRes) ->
            // Active tab: both label and icon turn AccentBlue
            val tabTint = if (selectedTab == index) AccentBlue else TextPrimary

            // Remembered at this call site inside the loop; if tabs are added, removed or
            // reordered, the interaction sources can line up with different tabs.
            val src = remember { MutableInteractionSource() }
            // The lambda is kept while onTabClick, index and route stay the same, so Column gets
            // the same onClick on each recomposition.
            val onClick: () -> Unit = remember(onTabClick, index, route) { { onTabClick(index, route) } }
            // Each tab gets weight 1, so tabs share the row width equally and SpaceEvenly has no
            // free space left to spread.
            Column(
                modifier            = Modifier.weight(1f).fillMaxHeight()
                    .clickable(
                        interactionSource = src,
                        indication        = null,        // no ripple
                        onClick           = onClick
                    ),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Icon: 24 × 24 dp, tinted
                Icon(
                    painter            = painterResource(iconRes), contentDescription = label,
                    modifier           = Modifier.size(24.dp),
                    tint               = tabTint
                )
                Spacer(modifier = Modifier.height(1.dp))
                Text(
                    text          = label,
                    color         = tabTint,
                    fontSize      = 10.sp,
                    fontWeight    = FontWeight.Medium,
                    fontFamily    = MontserratFamily,
                    letterSpacing = (-0.2).sp
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// V logo drawn entirely in code
// ---------------------------------------------------------------------------

private fun logoPath(w: Float, h: Float): Path = Path().apply {
    // Left diagonal of the V (wide part)
    moveTo(w * 0.08f, 0f)
    lineTo(w * 0.38f, 0f)
    // Every point is a fraction of w and h, so the shape scales with whatever canvas size it is
    // given.
    lineTo(w * 0.55f, h)
    lineTo(w * 0.25f, h)
    close()
    // Right diagonal of the V (narrow, meets at bottom-centre)
    moveTo(w * 0.42f, 0f)
    lineTo(w * 0.92f, 0f)
    lineTo(w * 0.62f, h)
    // This inner point at 70% of the height gives the right stroke a notch where it meets the left
    // one.
    lineTo(w * 0.50f, h * 0.70f)
    close()
}

/**
 * Renders the "V" letter logo in Canvas: a shifted, translucent shadow copy
 * behind the main gradient-filled shape.
 * The height is 85% of [size].
 */
@Composable
fun VLogo(size: Dp = 120.dp) {
    // At the default size this gives 120 × 102 dp.
    val height = size * 0.85f
    Box(
        modifier         = Modifier.size(width = size, height = height),
        contentAlignment = Alignment.TopStart
    ) {
        // Fully qualified because the function's own size parameter is a Dp; inside the draw
        // scope, this.size is the canvas Size in pixels.
        androidx.compose.foundation.Canvas(modifier = Modifier.size(width = size, height = height)) {
            val w = this.size.width
            val h = this.size.height

            // Shadow / behind copy – shifted left and down, translucent blue gradient
            val shadowBrush = Brush.verticalGradient(listOf(Color(0x993B5BDB), Color(0x664A6CF7)))
            // Moves the drawing origin 4% of the width left and 3.5% of the height down; at the
            // default 120 dp size that is about 4.8 dp left and 3.6 dp down.
            drawContext.transform.translate(left = -w * 0.040f, top = h * 0.035f)
            drawPath(logoPath(w, h), shadowBrush)
            // Undoes the shadow offset exactly, so the main shape is drawn at the origin; dropping
            // or changing this line shifts the main V along with the shadow.
            drawContext.transform.translate(left = w * 0.040f, top = -h * 0.035f)

            // Main gradient fill, top-left to bottom-right
            val main = Brush.linearGradient(
                colors = listOf(
                    Color(0xFF6380FF),
                    Color(0xFF4A6CF7),
                    Color(0xFF7B9BFF)
                ),
                start = Offset.Zero,
                end   = Offset(w, h)
            )
            // Drawn after the shadow, so it sits on top and the offset shadow only shows along the
            // left and bottom edges.
            drawPath(logoPath(w, h), main)
        }
    }
}
