package com.valtavo.app.ui

import android.text.format.Formatter
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavo.app.AppViewModel
import com.valtavo.app.CountryFlag
import com.valtavo.app.MessageInfo
import com.valtavo.app.R
import kotlinx.coroutines.launch

// The view model gives up after this many reconnect attempts; the reconnecting line shows it as
// the total ("attempt 2 of 5").
private const val MAX_RECONNECT_ATTEMPTS = 5

// The expiry banner appears once the subscription has this many days left or fewer.
private const val EXPIRY_WARNING_DAYS = 7

@Composable
fun HomeScreen(vm: AppViewModel, onConnect: () -> Unit, onOpenServers: () -> Unit) {
    val vpnStatus by vm.vpnStatus.collectAsState()
    val selectedServer by vm.selectedServer.collectAsState()
    val uptimeSecs by vm.uptimeSecs.collectAsState()
    val actualTransport by vm.actualTransport.collectAsState()
    val speedHistory by vm.speedHistory.collectAsState()
    val sessionDownload by vm.sessionDownload.collectAsState()
    val sessionUpload by vm.sessionUpload.collectAsState()
    val errorMessage by vm.errorMessage.collectAsState()
    val isAutoReconnecting by vm.isAutoReconnecting.collectAsState()
    val reconnectAttempt by vm.reconnectAttempt.collectAsState()
    val networkAvailable by vm.networkAvailable.collectAsState()
    val isFallback by vm.isFallback.collectAsState()
    val visibleMessages by vm.visibleMessages.collectAsState()
    val loadError by vm.loadError.collectAsState()
    val accountStatus by vm.accountStatus.collectAsState()
    val autoConnect by vm.autoReconnect.collectAsState()

    // "connecting" covers both a first connect and an automatic reconnect; "error" and anything
    // unknown count as disconnected, so the power button offers to connect again.
    val status = when (vpnStatus) {
        "connected" -> HomeViewStatus.CONNECTED
        "connecting" -> HomeViewStatus.RECONNECTED
        else -> HomeViewStatus.DISCONNECTED
    }

    // The view model keeps its dismissed ids in a flow it does not expose, so a dismissal would
    // not recompose this screen by itself; this local set does, for the ids dismissed while the
    // screen is shown. Ids dismissed earlier are filtered through vm.isMessageDismissed.
    var dismissedHere by remember { mutableStateOf(emptySet<String>()) }
    val messages = visibleMessages.filter { it.id !in dismissedHere && !vm.isMessageDismissed(it.id) }

    // Reading accountStatus here makes the banner follow each account reload; without a status
    // the expiry is unknown and no banner shows.
    val daysUntilExpiry = if (accountStatus == null) Int.MAX_VALUE else vm.getDaysUntilExpiry()

    val uriHandler = LocalUriHandler.current
    // Work launched from this scope, such as opening the account page from the banner, is
    // cancelled when HomeScreen leaves the composition.
    val scope = rememberCoroutineScope()

    // Resolved once here, because it serves both as the switch label and as the server row's name
    // when no server is selected (the backend then picks one).
    val autoConnectLabel = stringResource(R.string.home_auto_connect)

    FigmaScaled {
        HomeScreenContent(
            status = status,
            autoConnect = autoConnect,
            networkAvailable = networkAvailable,
            uptimeSecs = uptimeSecs,
            statusPrefix = stringResource(R.string.home_status_prefix),
            statusText = stringResource(
                if (status == HomeViewStatus.CONNECTED) R.string.home_connected else R.string.home_disconnected
            ),
            powerHint = stringResource(
                // The button connects exactly when it shows disconnected, including after an error.
                if (status == HomeViewStatus.DISCONNECTED) R.string.home_tap_to_connect else R.string.home_tap_to_disconnect
            ),
            reconnectText = if (isAutoReconnecting) {
                // The attempt goes in as the first format argument and the total as the second.
                stringResource(R.string.home_reconnecting_attempt, reconnectAttempt, MAX_RECONNECT_ATTEMPTS)
            } else {
                ""
            },
            fallbackText = if (isFallback) stringResource(R.string.home_switching_server) else "",
            errorMessage = errorMessage,
            loadError = loadError,
            selectServerLabel = stringResource(R.string.home_select_server),
            autoConnectLabel = autoConnectLabel,
            // With no server selected the row shows the globe that CountryFlag gives for an
            // unknown country.
            serverFlag = selectedServer?.flag ?: CountryFlag.get(""),
            serverName = selectedServer?.name ?: autoConnectLabel,
            transport = actualTransport.ifEmpty { stringResource(R.string.home_default_transport) },
            speedHistory = speedHistory,
            messages = messages,
            onPowerClick = {
                // Connecting or connected: the tap stops the tunnel, and also any reconnect loop.
                if (vpnStatus == "disconnected" || vpnStatus == "error") onConnect() else vm.disconnect()
            },
            onServerClick = onOpenServers,
            expiryBanner = { modifier ->
                if (daysUntilExpiry <= EXPIRY_WARNING_DAYS) {
                    ExpiryBanner(
                        daysLeft = daysUntilExpiry,
                        onClick = {
                            scope.launch { openUriSafely { openAccountPage(vm, uriHandler) } }
                        },
                        modifier = modifier
                    )
                }
            },
            trafficSection = { history ->
                HomeScreenSection(
                    downloadLabel = stringResource(R.string.home_download),
                    uploadLabel = stringResource(R.string.home_upload),
                    speedHistory = history,
                    downloadBytes = sessionDownload,
                    uploadBytes = sessionUpload,
                    isConnected = status == HomeViewStatus.CONNECTED
                )
            },
            onAutoConnectChange = { vm.setAutoReconnect(it) },
            onDismissMessage = { id ->
                vm.dismissMessage(id)
                dismissedHere = dismissedHere + id
            },
            // "Try again" under an error is a fresh connect, through the same consent step as the
            // power button.
            onTryAgain = onConnect,
            onRetryLoad = { vm.retryInitialLoad() }
        )
    }
}

/**
 * The whole Home tab, without state of its own: every text that depends on the view model
 * arrives resolved, and an empty text hides its line.
 *
 * [expiryBanner] is given the modifier to lay itself out with and may draw nothing;
 * [trafficSection] is given [speedHistory] to chart.
 */
@Composable
fun HomeScreenContent(
    status: HomeViewStatus,
    autoConnect: Boolean,
    networkAvailable: Boolean,
    uptimeSecs: Long,
    statusPrefix: String,
    statusText: String,
    powerHint: String,
    reconnectText: String,
    fallbackText: String,
    errorMessage: String,
    loadError: String,
    selectServerLabel: String,
    autoConnectLabel: String,
    serverFlag: String,
    serverName: String,
    transport: String,
    speedHistory: List<AppViewModel.SpeedSample>,
    messages: List<MessageInfo>,
    onPowerClick: () -> Unit,
    onServerClick: () -> Unit,
    expiryBanner: @Composable (Modifier) -> Unit = {},
    trafficSection: @Composable (List<AppViewModel.SpeedSample>) -> Unit = {},
    onAutoConnectChange: (Boolean) -> Unit,
    onDismissMessage: (String) -> Unit,
    onTryAgain: () -> Unit,
    onRetryLoad: () -> Unit
) {
    val isConnected = status == HomeViewStatus.CONNECTED

    Box(modifier = Modifier.fillMaxSize().background(Background)) {
        // Edge-to-edge is on, so the column starts below the status bar; it scrolls because the
        // banner, messages and traffic block together are taller than a phone screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // ── Header ─────────────────────────────────────────────────
            Spacer(Modifier.height(20.dp))
            Text(
                text = stringResource(R.string.home_welcome_to),
                color = TextSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = MontserratFamily
            )
            Spacer(Modifier.height(6.dp))
            // The logo has a fixed size with Fit scaling, so it keeps its aspect ratio inside 140
            // × 43 dp.
            Image(
                painter = painterResource(R.drawable.figma_logo_vectorvpn),
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier.size(width = 140.dp, height = 43.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(12.dp))

            // ── Notices: expiry, load error, system messages ───────────
            // The slot pads itself through this modifier, so a slot that draws nothing leaves no
            // gap.
            expiryBanner(Modifier.fillMaxWidth().padding(bottom = 8.dp))

            if (loadError.isNotEmpty()) {
                LoadErrorCard(text = loadError, onRetry = onRetryLoad)
                Spacer(Modifier.height(8.dp))
            }

            // Messages show in list order, each followed by an 8 dp gap; an empty list adds
            // nothing.
            messages.forEach { message ->
                MessageCard(message = message, onDismiss = { onDismissMessage(message.id) })
                Spacer(Modifier.height(8.dp))
            }

            // ── Status pill ────────────────────────────────────────────
            Spacer(Modifier.height(8.dp))
            StatusPill(prefix = statusPrefix, statusText = statusText, status = status)

            // Each status line shows only when its text is non-empty.
            val statusLines = buildList {
                if (reconnectText.isNotEmpty()) add(reconnectText)
                // buildList is inline, so this composable string lookup may run inside its block.
                // The lines keep this order: reconnect attempt, waiting for network, switching
                // server.
                if (!networkAvailable) add(stringResource(R.string.home_no_network_waiting))
                if (fallbackText.isNotEmpty()) add(fallbackText)
            }
            statusLines.forEach { line ->
                Spacer(Modifier.height(6.dp))
                Text(
                    text = line,
                    color = Warning,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = MontserratFamily,
                    textAlign = TextAlign.Center
                )
            }

            // The error and its "try again" link appear and disappear together.
            if (errorMessage.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = errorMessage,
                    color = Error,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = MontserratFamily,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(4.dp))
                ActionText(text = stringResource(R.string.common_try_again), onClick = onTryAgain)
            }

            // ── Power button over the world map ───────────────────────
            Spacer(Modifier.height(12.dp))
            Box(
                modifier = Modifier.fillMaxWidth().height(190.dp),
                contentAlignment = Alignment.Center
            ) {
                // This image is decorative, hence no description. It is drawn first, faded to 35 %
                // and 24 dp shorter than the box it sits in.
                Image(
                    painter = painterResource(R.drawable.figma_world_map),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(166.dp).alpha(0.35f),
                    contentScale = ContentScale.Fit
                )
                // Declared after the map, so it is drawn over it.
                PowerButton(status = status, onClick = onPowerClick)
            }
            Text(
                text = powerHint,
                color = TextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = MontserratFamily
            )

            // ── Uptime and transport, while connected ─────────────────
            if (isConnected) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = formatUptime(uptimeSecs),
                    color = TextPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = MontserratFamily
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = transport,
                    color = AccentBlue,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = MontserratFamily
                )
            }

            // ── Server row ─────────────────────────────────────────────
            Spacer(Modifier.height(18.dp))
            Text(
                text = selectServerLabel,
                modifier = Modifier.fillMaxWidth(),
                color = TextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = MontserratFamily
            )
            Spacer(Modifier.height(6.dp))
            ServerCard(flag = serverFlag, name = serverName, onClick = onServerClick)

            // ── Auto-connect toggle ────────────────────────────────────
            Spacer(Modifier.height(8.dp))
            AutoConnectToggle(label = autoConnectLabel, checked = autoConnect, onCheckedChange = onAutoConnectChange)

            // ── Traffic ────────────────────────────────────────────────
            Spacer(Modifier.height(12.dp))
            // The slot takes no modifier, so this box gives it a full-width parent.
            Box(modifier = Modifier.fillMaxWidth()) {
                trafficSection(speedHistory)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * The traffic block: download and upload totals of the session and a chart of the speed history.
 * While disconnected it stays in place, dimmed, with whatever the last session left.
 */
@Composable
fun HomeScreenSection(
    downloadLabel: String,
    uploadLabel: String,
    speedHistory: List<AppViewModel.SpeedSample>,
    downloadBytes: Long,
    uploadBytes: Long,
    isConnected: Boolean,
    modifier: Modifier = Modifier
) {
    // Formatter needs a Context to produce its localized units.
    val context = LocalContext.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Surface)
            .border(1.dp, CardBorder, RoundedCornerShape(14.dp))
            .padding(12.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // Equal weights split the row into two halves, whatever the lengths of the two values.
            TrafficTotal(
                iconRes = R.drawable.ic_arrow_down_circle,
                label = downloadLabel,
                // The platform formatter gives the units (B, kB, MB, GB) in the app's language.
                value = Formatter.formatShortFileSize(context, downloadBytes),
                modifier = Modifier.weight(1f)
            )
            TrafficTotal(
                iconRes = R.drawable.ic_arrow_up_circle,
                label = uploadLabel,
                value = Formatter.formatShortFileSize(context, uploadBytes),
                modifier = Modifier.weight(1f)
            )
        }
        Spacer(Modifier.height(10.dp))
        SpeedChart(
            history = speedHistory,
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .alpha(if (isConnected) 1f else 0.5f)
        )
    }
}

// ═══════════════════════════════════════════════════════════════════════
// Parts of the Home tab
// ═══════════════════════════════════════════════════════════════════════

@Composable
private fun StatusPill(prefix: String, statusText: String, status: HomeViewStatus) {
    // Every status but connected, connecting included, colours the status word as disconnected.
    val statusColor = if (status == HomeViewStatus.CONNECTED) Connected else DisconnectedStatusColor
    Box(
        modifier = Modifier.height(34.dp),
        contentAlignment = Alignment.Center
    ) {
        // The pill image stretches behind the text, whatever the text's length.
        Image(
            painter = painterResource(R.drawable.figma_pill_bg),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.FillBounds
        )
        // One text node, "Status: Connected"; the prefix string has no trailing space, so the
        // space is added between the two parts.
        Text(
            text = buildAnnotatedString {
                append(prefix)
                append(' ')
                withStyle(SpanStyle(color = statusColor, fontWeight = FontWeight.SemiBold)) {
                    append(statusText)
                }
            },
            modifier = Modifier.padding(horizontal = 18.dp),
            color = TextPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = MontserratFamily
        )
    }
}

@Composable
private fun PowerButton(status: HomeViewStatus, onClick: () -> Unit) {
    // The animatable is remembered outside the effect, so the angle carries over when
    // LaunchedEffect restarts on a new status. The else branch of the next run then snaps it back
    // to rest.
    val rotation = remember { Animatable(0f) }
    // The ring turns only while connecting; a change of status cancels the turning effect and the
    // next one puts the ring back at rest.
    LaunchedEffect(status) {
        if (status == HomeViewStatus.RECONNECTED) {
            animateConnectingArc(rotation)
        } else {
            rotation.snapTo(0f)
        }
    }
    val description = stringResource(R.string.home_power_button)
    // Clip comes before clickable, so the press ripple is round rather than filling the 150 dp
    // square.
    Box(
        modifier = Modifier
            .size(150.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            // The description sits on the clickable node itself, so a test or a screen reader
            // finds the button by it; the images inside stay undescribed.
            .semantics {
                contentDescription = description
                role = Role.Button
            }
            .testTag("home_power_button"),
        contentAlignment = Alignment.Center
    ) {
        // Only the connected state switches the ring image; while connecting, the plain ring is
        // the one that turns.
        Image(
            painter = painterResource(
                if (status == HomeViewStatus.CONNECTED) R.drawable.figma_power_ring_connected else R.drawable.figma_power_ring
            ),
            contentDescription = null,
            // The rotation is read in the layer block, so each animation frame redraws the ring
            // without recomposing the screen.
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { rotationZ = rotation.value },
            contentScale = ContentScale.Fit
        )
        Image(
            painter = painterResource(R.drawable.figma_power_icon),
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun ServerCard(flag: String, name: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(51.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(TabBar)
            .border(1.dp, CardBorder, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Flag emoji
        Text(
            text = flag,
            modifier = Modifier.size(27.dp),
            color = Color.Unspecified,
            fontSize = 20.sp
        )
        Spacer(Modifier.width(8.dp))
        // The name is kept to one line so a long server name cannot grow the fixed 51 dp row.
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = TextPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = MontserratFamily,
            maxLines = 1
        )
        Icon(
            painter = painterResource(R.drawable.ic_figma_chevron),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = TextSecondary
        )
    }
}

@Composable
private fun AutoConnectToggle(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row toggles, so a tap on the label works as well; the switch itself takes no
    // clicks of its own and just shows the state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(51.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(TabBar)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .testTag("home_auto_connect_switch")
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = TextPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = MontserratFamily
        )
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = TextPrimary,
                checkedTrackColor = AccentBlue,
                uncheckedThumbColor = TextSecondary,
                uncheckedTrackColor = Background,
                uncheckedBorderColor = PillBorder
            )
        )
    }
}

@Composable
private fun ExpiryBanner(daysLeft: Int, onClick: () -> Unit, modifier: Modifier) {
    // getDaysUntilExpiry rounds partial days up, so 1 means less than a day is left and 0 that
    // the subscription has ended.
    val text = when {
        // This also covers negative counts, so a subscription past its end reads as expired
        // whatever the number.
        daysLeft <= 0 -> stringResource(R.string.home_expiry_expired)
        // This is kept apart from the plural. Given the banner threshold in HomeScreen, the plural
        // is reached only for 2 up to EXPIRY_WARNING_DAYS.
        daysLeft == 1 -> stringResource(R.string.home_expiry_tomorrow)
        else -> pluralStringResource(R.plurals.home_expiry_in_days, daysLeft, daysLeft)
    }
    // The padding the caller put in the modifier goes outside the clickable card.
    Box(modifier = modifier) {
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Warning.copy(alpha = 0.15f))
                .border(1.dp, Warning, RoundedCornerShape(12.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            color = Warning,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = MontserratFamily,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun LoadErrorCard(text: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Error.copy(alpha = 0.12f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = text,
            color = TextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = MontserratFamily,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        ActionText(text = stringResource(R.string.common_retry), onClick = onRetry)
    }
}

@Composable
private fun MessageCard(message: MessageInfo, onDismiss: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Surface)
            .border(1.dp, CardBorder, RoundedCornerShape(12.dp))
    ) {
        // The close control comes first in the tree, so when a tap goes to the first node
        // carrying the title, it lands on the control (described by the title) rather than on the
        // title text. There is no string resource for "dismiss", hence the title.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = message.title,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(28.dp)
                .clip(CircleShape)
                .clickable(onClick = onDismiss)
                .padding(6.dp),
            tint = TextSecondary
        )
        // The end padding keeps the texts clear of the close control.
        Column(modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 40.dp, bottom = 10.dp)) {
            Text(
                text = message.title,
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = MontserratFamily
            )
            // An empty body drops its spacer too, so a title-only card keeps even padding.
            if (message.body.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = message.body,
                    color = TextSecondary,
                    fontSize = 12.sp,
                    fontFamily = MontserratFamily
                )
            }
        }
    }
}

/** A short text link, such as "Retry", with a touch area larger than its glyphs. */
@Composable
private fun ActionText(text: String, onClick: () -> Unit) {
    // Clip comes before clickable so the ripple is rounded. The padding comes after clickable, so
    // the space around the glyphs also takes taps.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = AccentBlue,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = MontserratFamily
    )
}

@Composable
private fun TrafficTotal(iconRes: Int, label: String, value: String, modifier: Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
        Spacer(Modifier.width(8.dp))
        Column {
            Text(
                text = label,
                color = TextSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = MontserratFamily
            )
            Text(
                text = value,
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = MontserratFamily
            )
        }
    }
}

/**
 * Download speed as a filled area with a line on top, upload as a thinner line; both share one
 * scale, the largest sample of either. Samples are evenly spaced, the newest at the right edge.
 */
@Composable
private fun SpeedChart(history: List<AppViewModel.SpeedSample>, modifier: Modifier) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val lineWidth = 2.dp.toPx()

        // Fewer than two samples make no line: a flat baseline stands for "nothing yet".
        if (history.size < 2) {
            // The baseline is centred half a line width above the bottom, so the whole stroke
            // stays inside the canvas.
            drawLine(
                color = ChartLine,
                start = Offset(0f, h - lineWidth / 2),
                end = Offset(w, h - lineWidth / 2),
                strokeWidth = lineWidth
            )
            return@Canvas
        }

        // At least 1, so an idle tunnel (all zeros) draws along the bottom instead of dividing
        // by zero.
        val peak = history.maxOf { maxOf(it.downloadBps, it.uploadBps) }.coerceAtLeast(1L).toFloat()
        // Samples sit (size - 1) steps apart across the full width. For example, 5 samples on 200
        // px give steps of 50 px and x = 0, 50, 100, 150, 200, so the newest lands on the right
        // edge.
        val stepX = w / (history.size - 1)
        // The line's half width is kept free at top and bottom, so the peak and zero are not cut.
        val usable = h - lineWidth
        // Worked numbers with h = 64 px and a 4 px line: usable is 60, the peak maps to 64 - 2 -
        // 60 = 2 and zero maps to 62. Each is half a line width inside its edge. No sample exceeds
        // peak, since peak is the largest value of both series.
        fun yOf(value: Long): Float = h - lineWidth / 2 - value / peak * usable

        val downloadLine = Path()
        val uploadLine = Path()
        // Both paths are built in one pass. Index 0 starts each path and every later sample
        // extends it.
        history.forEachIndexed { i, sample ->
            val x = i * stepX
            if (i == 0) {
                downloadLine.moveTo(x, yOf(sample.downloadBps))
                uploadLine.moveTo(x, yOf(sample.uploadBps))
            } else {
                downloadLine.lineTo(x, yOf(sample.downloadBps))
                uploadLine.lineTo(x, yOf(sample.uploadBps))
            }
        }

        // The fill is the download line closed along the bottom edge, fading downwards.
        val fill = Path().apply {
            // This copies the download segments into the fill, so closing the fill leaves
            // downloadLine open for the stroke drawn after it.
            addPath(downloadLine)
            // The last sample already lies at x = w (see stepX), so this edge drops straight down
            // from it. close() then runs from the bottom-left corner back to the first sample.
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        // The fill is drawn first so both strokes lie on top of it. With no start or end given,
        // the gradient spans the whole canvas height.
        drawPath(fill, Brush.verticalGradient(listOf(ChartFillDark, ChartFillDark.copy(alpha = 0f))))
        drawPath(
            downloadLine,
            color = ChartLine,
            style = Stroke(width = lineWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
        // Upload is drawn last and at half the line width, so where the two lines meet the upload
        // line stays visible over the download line.
        drawPath(
            uploadLine,
            color = UploadGreen.copy(alpha = 0.7f),
            style = Stroke(width = lineWidth / 2, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }
}

/** Seconds as hh:mm:ss; hours keep counting past 99. */
private fun formatUptime(totalSecs: Long): String {
    // A negative count shows as 00:00:00.
    val secs = totalSecs.coerceAtLeast(0)
    val hours = secs / 3600
    val minutes = secs % 3600 / 60
    val seconds = secs % 60
    // padStart only widens, never cuts. For example, 3725 s gives 01:02:05 and 360000 s gives
    // 100:00:00.
    return listOf(hours, minutes, seconds).joinToString(":") { it.toString().padStart(2, '0') }
}
