package com.valtavo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavo.app.AppViewModel
import com.valtavo.app.DeviceInfo
import com.valtavo.app.R
import com.valtavo.app.StatusData
import kotlinx.coroutines.launch

// The support page lives on the same site as the account page that openAccountPage opens.
private const val SUPPORT_URL = "https://portal.example/support"

@Composable
fun AccountScreen(vm: AppViewModel) {
    // All content is wrapped in FigmaScaled, so the dp and sp sizes below are layout values that
    // pass through that scaling.
    FigmaScaled {
        AccountScreenContent(vm)
    }
}

@Composable
private fun AccountScreenContent(vm: AppViewModel) {
    // Each state collected here recomposes the screen when its flow changes. Every control below
    // shows the view model's value, not a local copy.
    val accountStatus by vm.accountStatus.collectAsState()
    val isLoadingAccount by vm.isLoadingAccount.collectAsState()
    val loadError by vm.loadError.collectAsState()
    val transportMode by vm.transportMode.collectAsState()
    val killSwitch by vm.killSwitch.collectAsState()
    val constantPadding by vm.stealthConstantPadding.collectAsState()
    val dummyTraffic by vm.stealthDummyTraffic.collectAsState()
    val bypassRuIps by vm.bypassRuIps.collectAsState()
    val appLanguage by vm.appLanguage.collectAsState()

    // Read here during composition, because LocalUriHandler.current cannot be read inside the
    // click lambdas or the coroutine.
    val uriHandler = LocalUriHandler.current
    // The account page needs a login token fetched from the API first, so it is opened from a
    // coroutine tied to this screen; leaving the screen cancels a fetch still in flight.
    val scope = rememberCoroutineScope()

    // The background is on the outer box, so it also fills the area behind the status bar that the
    // inner column pads away.
    Box(modifier = Modifier.fillMaxSize().background(Background)) {
        // Edge-to-edge is on, so the status bar inset is padded first; the column then scrolls,
        // which keeps the settings and the buttons at the bottom reachable on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp)
        ) {

            // ── Header ─────────────────────────────────────────────────
            Spacer(Modifier.height(15.dp))
            Text(
                text = stringResource(R.string.account_title),
                modifier = Modifier.fillMaxWidth(),
                color = TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = MontserratFamily,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))

            // ── Load state ─────────────────────────────────────────────
            // The spinner stands in for the account cards only until the first status arrives;
            // later refreshes keep the last status on screen instead of flashing the spinner.
            if (isLoadingAccount && accountStatus == null) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        Modifier.size(32.dp),
                        color = AccentBlue,
                        strokeWidth = 3.dp
                    )
                }
            } else if (loadError.isNotEmpty() || accountStatus == null) {
                // The view model shares one load error between servers and account, so it is shown
                // whenever it is set. With no status and no error (a later server load cleared
                // it), the retry is still offered so the account can be fetched again.
                LoadErrorBlock(message = loadError, onRetry = { vm.retryInitialLoad() })
                Spacer(Modifier.height(12.dp))
            }

            // The subscription and device cards exist only while a status is held. Without one,
            // only the settings below are shown.
            accountStatus?.let { status ->
                // ── Subscription ───────────────────────────────────────
                SubscriptionCard(
                    status = status,
                    daysUntilExpiry = vm.getDaysUntilExpiry(),
                    isExpired = vm.isSubscriptionExpired(),
                    onManageSubscription = {
                        scope.launch { openUriSafely { openAccountPage(vm, uriHandler) } }
                    }
                )
                Spacer(Modifier.height(10.dp))

                // ── Devices ────────────────────────────────────────────
                DevicesCard(status = status)
            }

            // ── Connection protocol ────────────────────────────────────
            SectionHeader(stringResource(R.string.account_connection_protocol))
            SettingsCard {
                // Transport modes 0 to 3 are the values the view model and the tunnel service
                // understand; the list order is the order shown.
                val protocols = listOf(
                    Triple(0, R.string.account_protocol_auto, R.string.account_protocol_desc_auto),
                    Triple(1, R.string.account_protocol_speed, R.string.account_protocol_desc_speed),
                    Triple(2, R.string.account_protocol_stealth, R.string.account_protocol_desc_stealth),
                    Triple(3, R.string.account_protocol_reality, R.string.account_protocol_desc_reality)
                )
                // A divider goes only between rows, never above the first.
                protocols.forEachIndexed { index, (mode, titleRes, descRes) ->
                    if (index > 0) RowDivider()
                    ChoiceRow(
                        title = stringResource(titleRes),
                        description = stringResource(descRes),
                        selected = transportMode == mode,
                        // Picking the mode already in use does nothing, so it causes no needless
                        // reconnect of an active tunnel.
                        onSelect = { if (transportMode != mode) vm.setTransportMode(mode) }
                    )
                }
            }

            // ── Kill switch ────────────────────────────────────────────
            SectionHeader(stringResource(R.string.account_kill_switch))
            SettingsCard {
                // The row only reports the new value. The switch moves once the view model's flow
                // emits it.
                SwitchRow(
                    title = stringResource(R.string.account_kill_switch_title),
                    description = stringResource(R.string.account_kill_switch_description),
                    checked = killSwitch,
                    onCheckedChange = { vm.setKillSwitch(it) }
                )
            }

            // ── Traffic obfuscation ────────────────────────────────────
            SectionHeader(stringResource(R.string.account_traffic_obfuscation))
            SettingsCard {
                SwitchRow(
                    title = stringResource(R.string.account_constant_frame_size_title),
                    description = stringResource(R.string.account_constant_frame_size_description),
                    checked = constantPadding,
                    onCheckedChange = { vm.setStealthConstantPadding(it) }
                )
                RowDivider()
                SwitchRow(
                    title = stringResource(R.string.account_adaptive_dummy_traffic_title),
                    description = stringResource(R.string.account_adaptive_dummy_traffic_description),
                    checked = dummyTraffic,
                    onCheckedChange = { vm.setStealthDummyTraffic(it) }
                )
            }

            // ── Split tunneling ────────────────────────────────────────
            SectionHeader(stringResource(R.string.account_split_tunneling))
            SettingsCard {
                SwitchRow(
                    title = stringResource(R.string.account_bypass_ru_title),
                    description = stringResource(R.string.account_bypass_ru_description),
                    checked = bypassRuIps,
                    onCheckedChange = { vm.setBypassRuIps(it) }
                )
            }

            // ── Language ───────────────────────────────────────────────
            SectionHeader(stringResource(R.string.account_language))
            SettingsCard {
                // appLanguage holds the normalised code ("en" or "ru"), so comparing codes marks
                // the language in use; AppRoot re-wraps the context when it changes, which
                // redraws this screen in the new language at once.
                val languages = listOf(
                    "en" to R.string.account_language_english,
                    "ru" to R.string.account_language_russian
                )
                languages.forEachIndexed { index, (code, nameRes) ->
                    if (index > 0) RowDivider()
                    // A null description makes ChoiceRow drop the second line and its spacer,
                    // leaving a row with the title only.
                    ChoiceRow(
                        title = stringResource(nameRes),
                        description = null,
                        selected = appLanguage == code,
                        onSelect = { if (appLanguage != code) vm.setAppLanguage(code) }
                    )
                }
            }

            // ── Support and sign out ───────────────────────────────────
            Spacer(Modifier.height(22.dp))
            // The support page needs no login token, so it opens directly, without the coroutine.
            OutlinedPillButton(
                text = stringResource(R.string.account_contact_support),
                color = TextPrimary,
                borderColor = PillBorder,
                onClick = { openUriSafely { uriHandler.openUri(SUPPORT_URL) } }
            )
            Spacer(Modifier.height(10.dp))
            // Sign out calls the view model at once, with no confirmation step here.
            OutlinedPillButton(
                text = stringResource(R.string.account_sign_out),
                color = SignOutRed,
                borderColor = SignOutRed.copy(alpha = 0.5f),
                onClick = { vm.logout() }
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════
// Load error
// ═══════════════════════════════════════════════════════════════════════

@Composable
private fun LoadErrorBlock(message: String, onRetry: () -> Unit) {
    // The load error text, if there is one, above a retry pill. onRetry is the pill's only action.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // An empty message takes no space, leaving only the retry button.
        if (message.isNotEmpty()) {
            Text(
                text = message,
                color = Error,
                fontSize = 13.sp,
                fontFamily = MontserratFamily,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))
        }
        // A height of 38 with a 19 dp corner radius, half the height, rounds the ends into full
        // semicircles.
        Box(
            modifier = Modifier
                .height(38.dp)
                .clip(RoundedCornerShape(19.dp))
                .background(AccentBlue)
                .clickable(onClick = onRetry)
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.common_retry),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = MontserratFamily
            )
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════
// Subscription card — plan, expiry, manage subscription
// ═══════════════════════════════════════════════════════════════════════

@Composable
private fun SubscriptionCard(
    status: StatusData,
    daysUntilExpiry: Int,
    isExpired: Boolean,
    onManageSubscription: () -> Unit
) {
    // Plan name, expiry line and the manage button. The card adds 14 dp of padding because these
    // rows carry none of their own.
    SettingsCard(contentPadding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.account_plan),
                modifier = Modifier.weight(1f),
                color = TextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = MontserratFamily
            )
            // Gson fills fields by reflection, so a plan missing from the response arrives as
            // null despite the non-null type; the nullable local keeps that from crashing.
            val plan: String? = status.plan
            // A missing plan shows as an empty text, not as the word null.
            Text(
                text = plan.orEmpty(),
                color = TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = MontserratFamily
            )
        }

        // Int.MAX_VALUE means the expiry is unknown or unparsable, and then no line is shown.
        // Zero days left also counts as expired, since the count rounds partial days up.
        val expiryText: String? = when {
            daysUntilExpiry == Int.MAX_VALUE -> null
            isExpired || daysUntilExpiry <= 0 -> stringResource(R.string.account_expiry_expired)
            // One day left reads as tomorrow. The plural call takes the count twice: once to pick
            // the plural form for the locale, and once as the number in the text.
            daysUntilExpiry == 1 -> stringResource(R.string.account_expiry_tomorrow)
            else -> pluralStringResource(
                R.plurals.account_expiry_in_days, daysUntilExpiry, daysUntilExpiry
            )
        }
        // When there is no expiry line, nothing is drawn, not even the spacer.
        if (expiryText != null) {
            // Expired shows in the error colour and the last three days in the warning colour.
            val expiryColor = when {
                // These are the same tests as for the text, so the colour and the wording always
                // agree. One to three days left take the warning colour.
                isExpired || daysUntilExpiry <= 0 -> Error
                daysUntilExpiry <= 3 -> Warning
                else -> TextSecondary
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = expiryText,
                color = expiryColor,
                fontSize = 12.sp,
                fontFamily = MontserratFamily
            )
        }

        Spacer(Modifier.height(14.dp))
        // Same gradient pill as the activation button, lower to suit a card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color(0xFF3C83FF), Color(0xFF236DDF))
                    )
                )
                .clickable(onClick = onManageSubscription),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.account_manage_subscription),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = MontserratFamily
            )
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════
// Devices card — used / max bar and the device list
// ═══════════════════════════════════════════════════════════════════════

@Composable
private fun DevicesCard(status: StatusData) {
    // As with the plan, a list missing from the response arrives as null through Gson.
    val devices: List<DeviceInfo>? = status.devices
    // The used / max count, a fill bar and one row per device.
    SettingsCard(contentPadding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.account_devices),
                modifier = Modifier.weight(1f),
                color = TextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = MontserratFamily
            )
            // Built from the two counts alone, so no wording needs translating.
            Text(
                text = "${status.usedDevices} / ${status.maxDevices}",
                color = TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = MontserratFamily
            )
        }

        Spacer(Modifier.height(8.dp))
        // The filled share of the bar is used / max, clamped to 0..1; a max of zero or less
        // leaves the bar empty rather than dividing by zero.
        val fraction =
            if (status.maxDevices > 0) (status.usedDevices.toFloat() / status.maxDevices).coerceIn(0f, 1f)
            else 0f
        // A 4 dp track with a 2 dp radius, half its height, so both ends of the bar are round.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(DeviceBarTrack)
        ) {
            // The fill takes that fraction of the track's width. For example, 3 of 5 devices fills
            // 60%, and 7 of 5 is clamped to the full width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(2.dp))
                    .background(AccentBlue)
            )
        }

        // A null or empty list shows no rows. Each row brings its own spacer above it.
        devices.orEmpty().forEach { device ->
            Spacer(Modifier.height(10.dp))
            DeviceRow(device)
        }
    }
}

/**
 * One device: an icon, the name, an optional platform line and, for this device only, a badge.
 */
@Composable
private fun DeviceRow(device: DeviceInfo) {
    // Nullable locals for the same Gson reason; a blank or missing name reads as an unknown
    // device.
    val name: String? = device.deviceName
    val platform: String? = device.platform
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // There is no content description because the icon is decorative and the name text beside
        // it identifies the row.
        Icon(
            imageVector = Icons.Filled.Phone,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (device.isCurrent) AccentBlue else TextSecondary
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The name stays on one line with an ellipsis, so a long name cannot push the badge
            // out of the row.
            Text(
                text = if (name.isNullOrBlank()) stringResource(R.string.account_unknown_device) else name,
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = MontserratFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The platform line is left out when it is blank or missing, instead of showing an
            // empty line.
            if (!platform.isNullOrBlank()) {
                Text(
                    text = platform,
                    color = TextSecondary,
                    fontSize = 11.sp,
                    fontFamily = MontserratFamily
                )
            }
        }
        // Only the device this app runs on carries the badge.
        if (device.isCurrent) {
            Spacer(Modifier.width(8.dp))
            // The tinted background is applied before the padding, so it covers the padding too.
            Text(
                text = stringResource(R.string.account_this_device),
                modifier = Modifier
                    .background(AccentBlue.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = AccentBlue,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = MontserratFamily
            )
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════
// Shared building blocks — section header, card, rows, buttons
// ═══════════════════════════════════════════════════════════════════════

@Composable
private fun SectionHeader(text: String) {
    // The top padding is the only space between one section's card and the next header.
    Text(
        text = text,
        modifier = Modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp),
        color = TextSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = MontserratFamily
    )
}

/** A rounded card in the server rows' colour; rows inside bring their own padding by default. */
@Composable
private fun SettingsCard(
    contentPadding: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // Modifier order matters here. clip comes before background so the fill follows the rounded
    // shape, the border uses the same shape, and padding comes last so content sits inside the
    // border.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(TabBar)
            .border(1.dp, CardBorder, shape)
            .padding(contentPadding),
        content = content
    )
}

@Composable
private fun RowDivider() {
    // Inset by 12 dp, the same as the rows' horizontal padding, so the line starts where the row
    // text does.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 12.dp),
        thickness = 1.dp,
        color = InputBorder
    )
}

/**
 * One choice of a single-choice list. The whole row is selectable and merges its texts, so a click
 * on the title text selects it; the radio button only shows the state.
 */
@Composable
private fun ChoiceRow(
    title: String,
    description: String?,
    selected: Boolean,
    onSelect: () -> Unit
) {
    // At least 48 dp tall for a usable touch target. selectable comes before padding, so the
    // padded area is clickable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = if (selected) AccentBlue else TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = MontserratFamily
            )
            if (description != null) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = description,
                    color = ProtocolDescText,
                    fontSize = 11.sp,
                    fontFamily = MontserratFamily,
                    lineHeight = 14.sp
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // onClick is null so the button adds no click target of its own; the row handles it.
        RadioButton(
            selected = selected,
            onClick = null,
            colors = RadioButtonDefaults.colors(
                selectedColor = AccentBlue,
                unselectedColor = TextSecondary
            )
        )
    }
}

/**
 * A setting with a title, a description and a switch. The whole row is toggleable with the switch
 * role, so a click on the title text toggles it and the row reports the on / off state.
 */
@Composable
private fun SwitchRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // At least 56 dp tall, since each row holds two lines of text. toggleable comes before
    // padding, so the whole padded row is the click target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = MontserratFamily
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = description,
                color = ProtocolDescText,
                fontSize = 11.sp,
                fontFamily = MontserratFamily,
                lineHeight = 14.sp
            )
        }
        Spacer(Modifier.width(10.dp))
        // onCheckedChange is null so the switch is drawn only; the toggleable row takes the click.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = AccentBlue,
                checkedBorderColor = AccentBlue,
                uncheckedThumbColor = TextSecondary,
                uncheckedTrackColor = Background,
                uncheckedBorderColor = PillBorder
            )
        )
    }
}

@Composable
private fun OutlinedPillButton(
    text: String,
    color: Color,
    borderColor: Color,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(24.dp)
    // A 24 dp radius is half the 48 dp height, which gives a pill. clip comes before clickable, so
    // the press ripple stays inside the shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(shape)
            .border(1.dp, borderColor, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = MontserratFamily
        )
    }
}
