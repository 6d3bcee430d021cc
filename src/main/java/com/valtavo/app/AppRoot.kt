/*
 * Reads the view model's language, screen and pending-connect flows, then shows the privacy,
 * activation or main screen inside a context set to that language. Status broadcasts from the
 * tunnel service are passed back into the view model. Every connect from this UI goes through
 * connectWithConsent, which asks for the system VPN permission when VpnService.prepare returns an
 * intent and calls vm.connect otherwise. MainFrame holds the selected tab and switches between the
 * home, servers and account screens.
 */
package com.valtavo.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valtavo.app.ui.AccountScreen
import com.valtavo.app.ui.ActivationScreen
import com.valtavo.app.ui.HomeScreen
import com.valtavo.app.ui.PrivacyScreen
import com.valtavo.app.ui.ServersScreen
import com.valtavo.app.ui.TabBar

/**
 * Picks the screen from the view model's current screen and joins the UI to the tunnel service.
 */
@Composable
fun AppRoot(vm: AppViewModel = viewModel()) {
    val baseContext = LocalContext.current
    val language by vm.appLanguage.collectAsState()
    // The chosen language is applied to a context of its own, so the screens show it at once.
    val context = remember(baseContext, language) { AppLanguage.wrap(baseContext) }

    // The service reports its status by broadcast while the app's UI lives.
    DisposableEffect(baseContext) {
        // A broadcast without a "status" extra is dropped. Missing epoch and connected-since
        // extras read as 0, and missing string extras read as null.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val status = intent.getStringExtra("status") ?: return
                vm.updateVpnStatus(
                    status = status,
                    error = intent.getStringExtra("error"),
                    disconnectReason = intent.getStringExtra("disconnect_reason"),
                    epoch = intent.getLongExtra("epoch", 0L),
                    connectedSinceElapsedMsFromService = intent.getLongExtra("connected_since_elapsed_ms", 0L),
                    connectedServerId = intent.getStringExtra("connected_server_id")
                )
            }
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
            baseContext, receiver, IntentFilter("com.valtavo.app.VPN_STATUS"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The effect is keyed on baseContext, not the wrapped context, so a language change does
        // not re-register the receiver. Registration and unregistration use the same context.
        onDispose { baseContext.unregisterReceiver(receiver) }
    }

    // The user's VPN consent comes first; connecting follows only when it is given.
    val consentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A refused or cancelled consent dialog leaves the tunnel untouched.
        if (it.resultCode == Activity.RESULT_OK) vm.connect()
    }
    // prepare returns null once consent is already held, so later connects skip the dialog.
    val connectWithConsent: () -> Unit = {
        val consent = VpnService.prepare(baseContext)
        if (consent != null) consentLauncher.launch(consent) else vm.connect()
    }

    val screen by vm.currentScreen.collectAsState()
    val pendingConnect by vm.pendingConnect.collectAsState()
    // A server picked while disconnected is connected to the same way as the power button.
    LaunchedEffect(pendingConnect) {
        if (pendingConnect) {
            connectWithConsent()
            // Clearing the flag right after the connect stops this effect from acting on the same
            // request twice. It runs again only when pendingConnect changes.
            vm.clearPendingConnect()
        }
    }
    // Entering the main frame loads its data and starts the periodic refresh.
    LaunchedEffect(screen) {
        // The effect is keyed on screen, so every return to MAIN, such as after activation,
        // repeats both loads and the refresh start.
        if (screen == AppViewModel.Screen.MAIN) {
            vm.loadServers()
            vm.loadAccount()
            vm.startPeriodicRefresh()
        }
    }

    // Overriding both locals makes stringResource and configuration lookups in the screens resolve
    // against the wrapped language.
    CompositionLocalProvider(
        LocalContext provides context,
        LocalConfiguration provides context.resources.configuration
    ) {
        when (screen) {
            AppViewModel.Screen.PRIVACY -> PrivacyScreen(vm)
            AppViewModel.Screen.ACTIVATION -> ActivationScreen(vm)
            AppViewModel.Screen.MAIN -> MainFrame(vm, connectWithConsent)
        }
    }
}

@Composable
private fun MainFrame(vm: AppViewModel, onConnect: () -> Unit) {
    // rememberSaveable keeps the tab across configuration changes such as rotation. Index 0 is
    // home, 1 is servers, and any other value is account.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // The list order must match the indices handled in the when below.
    val tabs = listOf(
        Triple("home", stringResource(R.string.tab_home), R.drawable.ic_tab_home),
        Triple("servers", stringResource(R.string.tab_servers), R.drawable.ic_tab_servers),
        Triple("account", stringResource(R.string.tab_account), R.drawable.ic_tab_account)
    )
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the tab content all the height the tab bar leaves.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (selectedTab) {
                0 -> HomeScreen(vm, onConnect = onConnect, onOpenServers = { selectedTab = 1 })
                // Choosing a server switches back to the home tab.
                1 -> ServersScreen(vm, onServerChosen = { selectedTab = 0 })
                else -> AccountScreen(vm)
            }
        }
        TabBar(tabs, selectedTab) { index, _ -> selectedTab = index }
    }
}
