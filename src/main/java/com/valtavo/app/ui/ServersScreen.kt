/*
 * Renders the server picker: a header, a two-tab bar, and either the full server list with an
 * auto-connect row or the favourites list. Each row shows a flag, whitelist badge, name, connected
 * dot, load bars and a heart. ServersScreenContent collects the view model's state flows, derives
 * the connected server id and the favourite subset, and passes plain values and callbacks down to
 * LocationTab or FavouritesTab, which build ServerRow items. Row clicks travel back up through one
 * guard that either shows a toast for whitelist servers on Wi-Fi or calls selectServerAndConnect
 * and then onServerChosen, while heart taps go straight to toggleFavourite. The only state kept
 * here is the active tab index; everything else is read from the view model on each recomposition.
 */
package com.valtavo.app.ui

import android.widget.Toast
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavo.app.AppViewModel
import com.valtavo.app.R
import com.valtavo.app.ServerInfo

@Composable
fun ServersScreen(vm: AppViewModel, onServerChosen: () -> Unit = {}) {
    // The public entry point only wraps the content in FigmaScaled. onServerChosen defaults to a
    // no-op, so a caller that passes nothing still gets selection and connection but no follow-up
    // action.
    FigmaScaled {
        ServersScreenContent(vm, onServerChosen)
    }
}

@Composable
private fun ServersScreenContent(vm: AppViewModel, onServerChosen: () -> Unit) {
    // Each collectAsState subscribes to one of the view model's state flows. Any new value
    // recomposes this function and the tabs below, which is how selection, favourite and
    // connection changes reach the rows.
    val servers        by vm.servers.collectAsState()
    val selectedServer by vm.selectedServer.collectAsState()
    val favouriteIds by vm.favouriteServerIds.collectAsState()
    val connectedServerId by vm.connectedServerId.collectAsState()
    val vpnStatus by vm.vpnStatus.collectAsState()
    val isWifi by vm.isWifiConnected.collectAsState()
    // Only the server of a connected tunnel is marked as connected.
    val activeServerId: String? =
        if (vpnStatus == "connected") connectedServerId else null

    // Held with remember only, so the chosen tab survives recomposition but returns to 0
    // (Location) whenever this composable leaves and re-enters the composition.
    var activeTab by remember { mutableIntStateOf(0) } // 0 = Location, 1 = Favourites

    // Whitelist servers can't be used on Wi-Fi: show a Toast instead of connecting.
    val context = LocalContext.current
    // Resolved here during composition because stringResource is composable and cannot be called
    // from the click lambda below, which runs outside composition.
    val wlBlockedToast = stringResource(R.string.servers_wl_mobile_only_toast)
    // Every row click from both tabs passes through this guard. A null server comes from the
    // auto-connect row and is forwarded to selectServerAndConnect as null. A whitelist server on
    // Wi-Fi only shows the toast and onServerChosen is not called, so the caller is not notified.
    // Any other case selects and connects first, then notifies the caller.
    val onServerClickGuarded: (ServerInfo?) -> Unit = { server ->
        if (server != null && server.isWhitelist && isWifi) {
            Toast.makeText(context, wlBlockedToast, Toast.LENGTH_SHORT).show()
        } else {
            vm.selectServerAndConnect(server)
            onServerChosen()
        }
    }

    // Favourites tab: servers whose id is in the favourite set.
    val favouriteServers = remember(servers, favouriteIds) {
        // Keeps the order of the servers list, not of the favourite set, and drops favourite ids
        // that match no current server. With servers [a, b, c] and favourites {c, a}, the tab
        // shows a then c. Recomputed only when either remember key changes.
        servers.filter { it.id in favouriteIds }
    }

    // Header, tab bar and the selected tab's content stack top to bottom. The tab content comes
    // last, so its list or empty state takes all of the remaining height.
    Box(modifier = Modifier.fillMaxSize().background(Background)) {
        Column(modifier = Modifier.fillMaxSize()) {

            // ── Header ─────────────────────────────────────────────────
            Spacer(Modifier.height(39.dp))
            Text(
                text = stringResource(R.string.servers_title),
                modifier = Modifier.fillMaxWidth(),
                color = TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = MontserratFamily,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(13.dp))

            // ── Tab bar ─────────────────────────────────────────────────
            LocationFavouritesTabBar(
                activeTab  = activeTab,
                onTabSelected = { activeTab = it },
                modifier   = Modifier.padding(horizontal = 14.dp)
            )

            Spacer(Modifier.height(9.dp))

            // ── Tab content ─────────────────────────────────────────────
            if (activeTab == 0) {
                LocationTab(
                    servers        = servers,
                    selectedServer = selectedServer,
                    activeServerId = activeServerId,
                    favouriteIds   = favouriteIds,
                    isWifi         = isWifi,
                    onServerClick  = onServerClickGuarded,
                    onFavouriteToggle = { vm.toggleFavourite(it) }
                )
            } else {
                // Receives the filtered favouriteServers rather than the full list, so toggling a
                // heart off here removes that row on the next recomposition. Its clicks go through
                // the same Wi-Fi guard as the Location tab.
                FavouritesTab(
                    servers           = favouriteServers,
                    activeServerId    = activeServerId,
                    favouriteIds      = favouriteIds,
                    isWifi            = isWifi,
                    onServerClick     = { server -> onServerClickGuarded(server) },
                    onFavouriteToggle = { vm.toggleFavourite(it) }
                )
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════
// Location / Favourites Tab Bar
// Pill-shaped track + gradient active tab
// ═══════════════════════════════════════════════════════════════════════

@Composable
private fun LocationFavouritesTabBar(
    activeTab: Int,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The outer Box is the 39 dp track clipped to a 34 dp radius; each tab fills half of it
    // through weight(1f).
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(39.dp)
            .clip(RoundedCornerShape(34.dp))
            .background(TabBar)
    ) {
        // Inside each tab, padding(4.dp) comes before clip and background, so the active gradient
        // pill is inset 4 dp on every side of its half and the track colour shows around it.
        // clickable comes after the padding, so the touch area is that inset box. Moving the
        // padding after the background would paint the gradient edge to edge.
        Row(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Tab 1 — Location
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(39.dp)
                    .padding(4.dp)
                    .then(
                        if (activeTab == 0)
                            Modifier
                                .clip(RoundedCornerShape(26.dp))
                                .background(
                                    brush = Brush.linearGradient(
                                        listOf(Color(0xFF1A6DDF), Color(0xFF3B8AFF))
                                    )
                                )
                        else Modifier
                    )
                    .clickable { onTabSelected(0) },
                contentAlignment = Alignment.Center
            ) {
                // The same activeTab comparison that picks the gradient also picks white for the
                // active tab's icon and label and TextSecondary for the inactive one.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painter = painterResource(R.drawable.ic_location_pin),
                        contentDescription = null,
                        modifier = Modifier.size(width = 15.dp, height = 18.dp),
                        tint    = if (activeTab == 0) Color.White else TextSecondary
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(
                        text       = stringResource(R.string.servers_tab_location),
                        fontSize   = 11.64.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = MontserratFamily,
                        color      = if (activeTab == 0) Color.White else TextSecondary
                    )
                }
            }

            // Tab 2 — Favourites
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(39.dp)
                    .padding(4.dp)
                    .then(
                        if (activeTab == 1)
                            Modifier
                                .clip(RoundedCornerShape(26.dp))
                                .background(
                                    brush = Brush.linearGradient(
                                        listOf(Color(0xFF1A6DDF), Color(0xFF3B8AFF))
                                    )
                                )
                        else Modifier
                    )
                    .clickable { onTabSelected(1) },
                contentAlignment = Alignment.Center
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Uses the same filled heart vector as favourited rows in ServerRow, but it is
                    // tinted by tab state rather than by HeartActive.
                    Icon(
                        imageVector = Icons.Filled.Favorite,
                        contentDescription = null,
                        modifier = Modifier.size(width = 19.dp, height = 20.dp),
                        tint    = if (activeTab == 1) Color.White else TextSecondary
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        text       = stringResource(R.string.servers_tab_favourites),
                        fontSize   = 11.64.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = MontserratFamily,
                        color      = if (activeTab == 1) Color.White else TextSecondary
                    )
                }
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════
// Location Tab — auto-connect row + scrollable server list
// ═══════════════════════════════════════════════════════════════════════

@Composable
private fun LocationTab(
    servers: List<ServerInfo>,
    selectedServer: ServerInfo?,
    activeServerId: String?,
    favouriteIds: Set<String>,
    isWifi: Boolean,
    onServerClick: (ServerInfo?) -> Unit,
    onFavouriteToggle: (String) -> Unit
) {
    // Rows are 3 dp apart through spacedBy, and the auto-connect row stays even when servers is
    // empty. Item keys must be unique in the list: server ids serve as keys, so two servers
    // sharing an id, or a server whose id equals the auto-connect key, would make LazyColumn
    // throw.
    LazyColumn(
        modifier  = Modifier.fillMaxSize().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // Auto-connect row — always first
        item(key = "__auto__") {
            // Counts as selected when no server is selected. Clicking it sends null through
            // onServerClick, which the screen forwards to selectServerAndConnect(null).
            AutoConnectRow(isSelected = selectedServer == null) { onServerClick(null) }
        }

        // Server rows
        items(servers, key = { it.id }) { server ->
            // Whitelist rows are disabled while on Wi-Fi.
            val isWlDisabled = server.isWhitelist && isWifi
            // isDisabled only dims the row; the row stays clickable, and the Wi-Fi block is
            // enforced by the guard in ServersScreenContent rather than here.
            ServerRow(
                server          = server,
                isFavourite     = favouriteIds.contains(server.id),
                isConnected     = server.id == activeServerId,
                isDisabled      = isWlDisabled,
                onServerClick   = { onServerClick(server) },
                onFavouriteToggle = { onFavouriteToggle(server.id) }
            )
        }

        // A zero-height item still gets the 3 dp spacedBy gap before it, so the list ends with 3
        // dp of space below the last server row.
        item { Spacer(Modifier.height(0.dp)) }
    }
}

// ═══════════════════════════════════════════════════════════════════════
// Favourites Tab — filtered server list or empty state
// ═══════════════════════════════════════════════════════════════════════

@Composable
private fun FavouritesTab(
    servers: List<ServerInfo>,
    activeServerId: String?,
    favouriteIds: Set<String>,
    isWifi: Boolean,
    onServerClick: (ServerInfo) -> Unit,
    onFavouriteToggle: (String) -> Unit
) {
    // The list is empty when no current server has a favourite id, including when favourite ids
    // exist but none match a server.
    if (servers.isEmpty()) {
        FavouritesEmptyState()
    } else {
        LazyColumn(
            modifier  = Modifier.fillMaxSize().padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            items(servers, key = { it.id }) { server ->
                val isWlDisabled = server.isWhitelist && isWifi
                // Configured the same way as in LocationTab, so a favourite whitelist server on
                // Wi-Fi is dimmed and labelled here too.
                ServerRow(
                    server          = server,
                    isFavourite     = favouriteIds.contains(server.id),
                    isConnected     = server.id == activeServerId,
                    isDisabled      = isWlDisabled,
                    onServerClick   = { onServerClick(server) },
                    onFavouriteToggle = { onFavouriteToggle(server.id) }
                )
            }
            // Mirrors LocationTab's trailing item and adds the final 3 dp gap.
            item { Spacer(Modifier.height(0.dp)) }
        }
    }
}

@Composable
private fun FavouritesEmptyState() {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This spacer and the bottom one split the free height 1 : 1.5, which places the image and
        // text above centre. With 500 dp free, 200 dp goes above and 300 dp below.
        Spacer(modifier = Modifier.weight(1f))

        Image(
            painter = painterResource(R.drawable.figma_no_favourites),
            contentDescription = null,
            modifier = Modifier.size(width = 134.dp, height = 110.dp),
            contentScale = ContentScale.Fit
        )

        Spacer(modifier = Modifier.height(23.dp))

        Text(
            text       = stringResource(R.string.servers_no_favourites),
            fontSize   = 17.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = MontserratFamily,
            color      = NoFavouritesText,
            textAlign  = TextAlign.Center
        )

        Spacer(modifier = Modifier.weight(1.5f))
    }
}

// ═══════════════════════════════════════════════════════════════════════
// Server Row
// ═══════════════════════════════════════════════════════════════════════

/** Auto-connect row — shown at top of Location tab. */
@Composable
fun AutoConnectRow(isSelected: Boolean, onClick: () -> Unit) {
    // Uses the same 51 dp height, 14 dp corner shape and TabBar background as ServerRow, so it
    // lines up with the server rows beneath it. It has no connected or disabled styling.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(51.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(TabBar)
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Sized at 27 dp and 20 sp like the flag in ServerRow, so the label starts at the same
            // x as the server names.
            Text(
                text     = "🌐",
                modifier = Modifier.size(27.dp),
                color    = Color.Unspecified,
                fontSize = 20.sp
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text       = stringResource(R.string.servers_auto_connect_fastest),
                fontSize   = 13.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = MontserratFamily,
                color      = TextPrimary
            )
        }
    }
}

/** A single server list row: flag + WL badge + name + load indicator + ♥ */
@Composable
fun ServerRow(
    server: ServerInfo,
    isFavourite: Boolean,
    isConnected: Boolean = false,
    isDisabled: Boolean = false,
    onServerClick: () -> Unit,
    onFavouriteToggle: () -> Unit
) {
    // Applied to the content Row below, not to the Box. A disabled row therefore keeps its full
    // background and border while the flag, name, bars and heart fade to 40 percent.
    val contentAlpha = if (isDisabled) 0.4f else 1.0f

    // clip comes before background so the fill follows the 14 dp corners, and the connected border
    // is drawn with the same shape. Connected rows get a tinted AccentBlue fill and border, and
    // every other row gets TabBar. clickable comes last and covers the whole row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(51.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (isConnected) AccentBlue.copy(alpha = 0.12f)
                else            TabBar
            )
            .then(
                if (isConnected) Modifier.border(1.dp, AccentBlue.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
                else            Modifier
            )
            .clickable(onClick = onServerClick)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 12.dp, end = 12.dp)
                .alpha(contentAlpha),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Flag emoji
            Text(
                text     = server.flag,
                modifier = Modifier.size(27.dp),
                color    = Color.Unspecified,
                fontSize = 20.sp
            )
            Spacer(Modifier.width(8.dp))

            // WL badge
            if (server.isWhitelist) {
                // Shown for every whitelist server, whether or not the row is disabled.
                Text(
                    text     = stringResource(R.string.servers_wl_badge),
                    modifier = Modifier
                        .background(Color(0x3334D399), RoundedCornerShape(3.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    color     = Color(0xFF34D399),
                    fontSize  = 8.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(4.dp))
            }

            // Name + optional mobile-only label for disabled WL
            Column(modifier = Modifier.weight(1f)) {
                // The weight(1f) column takes all the width left after the fixed-size items, which
                // pushes the dot, load bars and heart to the right edge.
                Text(
                    text       = server.name,
                    color      = if (isConnected) AccentBlue else TextPrimary,
                    fontSize   = 11.64.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = MontserratFamily
                )
                // The label needs both flags. Both tabs set isDisabled only for whitelist servers
                // on Wi-Fi, so the label appears exactly when the row is dimmed.
                if (server.isWhitelist && isDisabled) {
                    Text(
                        text       = stringResource(R.string.servers_wl_mobile_only),
                        color      = TextSecondary,
                        fontSize   = 9.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = MontserratFamily
                    )
                }
            }

            // Connection active dot
            if (isConnected) {
                // The 8 dp dot is drawn only for the connected row, which is the server matched by
                // activeServerId.
                Canvas(modifier = Modifier.size(8.dp)) {
                    drawCircle(color = Connected)
                }
                Spacer(Modifier.width(6.dp))
            }

            // Load bars
            LoadBarsIndicator(
                loadPercent = server.loadPercent,
                modifier    = Modifier.size(width = 17.dp, height = 18.dp)
            )
            // The heart Icon below has its own clickable nested inside the row's clickable. A tap
            // on the heart is handled by that inner clickable, so it toggles the favourite without
            // selecting or connecting the server.
            Spacer(Modifier.width(10.dp))

            // Favourite toggle
            Icon(
                imageVector = if (isFavourite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                contentDescription = if (isFavourite)
                    stringResource(R.string.servers_remove_from_favourites)
                else
                    stringResource(R.string.servers_add_to_favourites),
                modifier = Modifier
                    .size(width = 23.dp, height = 24.dp)
                    .clickable(onClick = onFavouriteToggle),
                tint = if (isFavourite) HeartActive else HeartInactive
            )
        }
    }
}

@Composable
private fun LoadBarsIndicator(
    loadPercent: Double,
    modifier: Modifier = Modifier
) {
    // 3 = low load (green), 2 = medium (yellow), 1 = high (red)
    val tier = when {
        // Thresholds are in percent: 32.9 gives tier 3, 33.0 through 65.9 give tier 2, and 66.0
        // and above give tier 1. Negative values land in tier 3; NaN fails both comparisons and
        // lands in tier 1.
        loadPercent < 33.0 -> 3
        loadPercent < 66.0 -> 2
        else -> 1
    }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Three bars each take a quarter of the width, and the remaining quarter splits into two
        // equal gaps. For a width of 17 px, barW is 4.25 and spacing is 2.125, so the bars start
        // at 0, 6.375 and 12.75 and the last one ends exactly at 17.
        val barW = w * 0.25f
        val spacing = (w - barW * 3) / 2f
        // The corner radius is a quarter of the bar width, 1.0625 px in the 17 px example.
        val cornerRad = barW * 0.25f

        // Bar heights: short, medium, tall
        val barHeights = floatArrayOf(h * 0.45f, h * 0.7f, h * 1f)

        for (i in 0..2) {
            // Bars are bottom-aligned: y is the canvas height minus the bar's height. With h = 18,
            // the bars are 8.1, 12.6 and 18 tall and start at y = 9.9, 5.4 and 0.
            val x = i * (barW + spacing)
            val barH = barHeights[i]
            val y = h - barH

            // The tier number equals how many bars are filled from the left: tier 3 fills all
            // three, tier 2 the first two, and tier 1 only the shortest.
            val isFilled = when (tier) {
                3 -> true
                2 -> i < 2
                1 -> i < 1
                else -> false
            }

            // Every filled bar takes the tier's colour and unfilled bars take LoadBarInactive, so
            // high load shows one LoadBarRed bar followed by two inactive bars.
            val color = when {
                !isFilled -> LoadBarInactive
                tier == 3 -> LoadBarGreen
                tier == 2 -> LoadBarYellow
                else -> LoadBarRed
            }

            drawRoundRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(barW, barH),
                cornerRadius = CornerRadius(cornerRad)
            )
        }
    }
}
