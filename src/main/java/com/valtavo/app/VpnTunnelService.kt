/*
 * Runs the app's VPN as an Android foreground service. A connect intent becomes either a native
 * tunnel or a VLESS tunnel, and each one runs on its own thread; a coroutine reconnect loop brings
 * the tunnel back after drops, network changes or an OS restart. The user's wish to be connected,
 * the chosen server, the transport mode and the VLESS config are mirrored in SharedPreferences, so
 * a sticky restart with a null intent can resume. One native handle, guarded by nativeLock, is
 * shared by the tunnel thread, the main thread and probe coroutines, and two atomic flags make
 * teardown run once per connection. Network callbacks, tunnel end handlers and connect intents all
 * go through smartReconnect, which cancels the previous reconnect job before it launches a new
 * one.
 */
package com.valtavo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.google.gson.Gson
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * State is touched from three places: the main thread (intents and coroutines on
 * Dispatchers.Main.immediate), the tunnel threads named vpn-tunnel and vpn-vless-tunnel, and IO
 * coroutines for probe handshakes. Only the companion flags, userWantsConnected, networkAvailable
 * and the two atomics are safe to read across threads without the lock.
 */
class VpnTunnelService : VpnService() {
    companion object {
        const val TAG = "VpnTunnelService"
        const val CHANNEL_ID = "vpn_channel"
        const val NOTIFICATION_ID = 1
        const val ACTION_CONNECT = "com.valtavo.app.CONNECT"
        const val ACTION_DISCONNECT = "com.valtavo.app.DISCONNECT"
        private const val PREFS_NAME = "vpn_tunnel_service_state"
        private const val KEY_USER_WANTS_CONNECTED = "user_wants_connected"
        private const val KEY_DESIRED_SERVER_ID = "desired_server_id"
        private const val KEY_DESIRED_TRANSPORT_MODE = "desired_transport_mode"
        private const val KEY_CURRENT_CONNECTION_TYPE = "current_connection_type"
        private const val KEY_CURRENT_VLESS_CONFIG = "current_vless_config"
        private const val KEY_CURRENT_IS_WHITELIST = "current_is_whitelist"
        private const val KEY_CONNECTED_SINCE_ELAPSED_MS = "connected_since_elapsed_ms"
        private const val CONNECTION_TYPE_NATIVE = "native"
        private const val CONNECTION_TYPE_VLESS = "vless"
        private const val TRANSPORT_CHANGE_DEBOUNCE_MS = 3000L
        /**
         * Written only by this service but readable anywhere in the process. Connect methods set
         * it to true before the tunnel thread starts, so it means a native client exists and a
         * thread was launched, not that the handshake succeeded.
         */
        @Volatile var isRunning = false
            private set
        /**
         * Mirrors nativeHandle for outside readers. It is reset to 0 in every teardown path, so 0
         * means that no tunnel is active.
         */
        @Volatile var currentHandle: Long = 0L
            private set
        /**
         * A SystemClock.elapsedRealtime() timestamp taken when the TUN came up, or 0 when the
         * tunnel is not connected. It is kept in memory next to the copy in preferences.
         */
        @Volatile var connectedSinceElapsedMs: Long = 0L
            private set

        /**
         * The in-memory value wins. When it is 0, for example in a fresh process after the OS
         * killed the old one, the method falls back to the persisted timestamp, which is 0 when it
         * was never written or has been cleared.
         */
        fun getConnectedSinceElapsedMs(context: Context): Long {
            val inMemory = connectedSinceElapsedMs
            if (inMemory > 0L) return inMemory
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getLong(KEY_CONNECTED_SINCE_ELAPSED_MS, 0L)
        }

        /**
         * Reads the persisted connect flag. It is false when nothing was ever stored, and false
         * after an explicit disconnect or an auth failure, because both clear it.
         */
        fun wasUserConnected(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(KEY_USER_WANTS_CONNECTED, false)
        }

        /**
         * Clears only the flag, not the stored server or config keys. It uses the asynchronous
         * apply(), so a read right after the call in another process may still see the old value.
         */
        fun clearConnectionIntent(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(KEY_USER_WANTS_CONNECTED, false).apply()
        }

        /**
         * Apps excluded from the VPN tunnel when installed (see [excludeBypassApps]).
         */
        internal val BYPASS_PACKAGES = listOf(
            "ru.oneme.app",                      // MAX
            "com.vkontakte.android",             // VK
            "ru.ok.android",                     // Одноклассники
            "com.vk.vkvideo",                    // VK Видео
            "com.uma.musicvk",                   // VK Музыка
            "ru.sferum.android",                 // Сферум
            "ru.vk.store",                       // RuStore
            "ru.mail.mailapp",                   // Mail.ru
            "ru.mail.cloud",                     // Облако Mail.ru
            "ru.mail.search.electroscope",       // АЙ (Mail.ru)
            "ru.rambler.mail",                   // Рамблер.Почта
            "com.yandex.browser",                // Яндекс.Браузер
            "com.yandex.browser.alpha",          // Яндекс.Браузер (alpha)
            "com.yandex.browser.beta",           // Яндекс.Браузер (beta)
            "ru.yandex.searchplugin",            // Яндекс.Старт (Лончер)
            "ru.yandex.yandexmaps",              // Яндекс.Карты
            "ru.yandex.disk",                    // Я.Диск
            "ru.yandex.music",                   // Яндекс Музыка
            "ru.kinopoisk.tv",                   // КиноПоиск
            "ru.yandex.taxi",                    // Яндекс Go
            "com.yandex.lavka",                  // Лавка
            "com.yandex.zen",                    // Дзен
            "ru.beru.android",                   // Маркет
            "ru.foodfox.client",                 // Еда
            "ru.yandex.weatherplugin",           // Яндекс Погода
            "ru.yandex.yandexnavi",              // Я.Навигатор
            "ru.mts.mymts",                      // Мой МТС
            "ru.mts.mtstv",                      // KION
            "ru.beeline.services",               // Мой Билайн
            "ru.megafon.mlk",                    // Мой МегаФон
            "ru.tele2.mytele2",                  // My Tele2
            "com.dartit.RTcabinet",              // Ростелеком
            "ru.sberbankmobile",                 // СберБанк
            "ru.vtb24.mobilebanking.android",    // ВТБ Онлайн
            "com.idamob.tinkoff.android",        // Т‑Банк Бизнес
            "ru.alfabank.mobile.android",        // Альфа-Банк
            "ru.gazprombank.android.mobilebank.app", // Газпромбанк
            "ru.rshb.dbo",                       // Россельхозбанк
            "ru.sovcomcard.halva.v1",            // Халва
            "ru.letobank.Prometheus",            // Мой Банк (Лето)
            "ru.domclick.mortgage",              // DomClick
            "ru.nspk.mirpay",                    // Mir Pay
            "ru.more.play",                      // PLAY.TV
            "ru.rutube.app",                     // RUTUBE
            "ru.ivi.client",                     // Ivi
            "ru.rt.video.app.mobile",            // Wink
            "gpm.tnt_premier",                   // Premier
            "com.wildberries.ru",                // Wildberries
            "ru.ozon.app.android",               // OZON
            "com.avito.android",                 // Авито
            "com.lamoda.lite",                   // Lamoda
            "com.kazanexpress.ke_app",           // KazanExpress
            "ru.megamarket.marketplace",         // SberMarket
            "ru.leroymerlin.mobile",             // Leroy Merlin
            "com.notissimus.allinstruments.android", // Инструментарий
            "goldapple.ru.goldapple.customers",  // Золотое яблоко
            "ru.instamart",                      // Купер
            "ru.filit.mvideo.b2c",               // М.Видео
            "ru.mvm.eldo",                       // Эльдорадо
            "ru.dns.shop.android",               // DNS Shop
            "ru.sportmaster.app",                // Спортмастер
            "com.logistic.sdek",                 // СДЭК Логистика
            "ru.pyaterochka.app.browser",        // Пятёрочка
            "ru.perekrestok.app",                // Перекрёсток
            "ru.tander.magnit",                  // Магнит
            "ru.vkusvill",                       // Вкусвилл
            "ru.lenta.lentochka",                // Лента
            "com.icemobile.lenta.prod",          // Лента Supermarket
            "ru.sbcs.store",                     // СберМаркет (v2)
            "ru.hh.android",                     // HH.ru
            "ru.cian.main",                      // CIAN
            "ru.tutu.tutu_emp",                  // Туту.ру
            "ru.gismeteo.gismeteo",              // Gismeteo
            "ru.dublgis.dgismobile",             // 2GIS
            "com.docdoc.docdoc",                 // DocDoc
            "ru.profi.client",                   // PROFI
            "ru.rostel",                         // Ростелеком (v2)
            "com.gnivts.selfemployed",           // Мой налог
            "ru.crptech.mark",                   // Честный знак
            "ru.myoffice.documents",             // Myoffice Doc
            "ru.litres.android",                 // Литрес
            "com.octopod.russianpost.client.android",     // Почта России
            "ru.rzd.pass",                       // РЖД Пассажирам
            "ru.farpost.dromfilter",             // Дром
            "com.kms.free",                      // Kaspersky Total Security
            "com.kaspersky.kes"                  // Kaspersky Endpoint Security
        )
    }

    /**
     * The TUN descriptor returned by establish(). When the kill switch is on and a reconnect will
     * follow, the old descriptor is kept while reconnecting and is closed only after the next
     * establish() returns, so the device stays routed into a TUN between tunnels.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * The current tunnel thread. Teardown joins it with a timeout, except when teardown is itself
     * running on that thread.
     */
    private var tunnelThread: Thread? = null
    /**
     * Copied from the last connect intent and sent with every status broadcast, so receivers can
     * tell which request a status belongs to.
     */
    private var currentEpoch: Long = 0
    /**
     * Set by disconnectAndStop and onDestroy. The tunnel end handlers return early while it is
     * set, leaving cleanup to those paths. It is cleared again on each new connect request.
     */
    private val stopping = AtomicBoolean(false)
    /**
     * Makes releaseResources run once per connection. connect and connectVless reset it to false,
     * so a later teardown can free the next handle.
     */
    private val cleaned = AtomicBoolean(false)
    private val nativeLock = Any()
    /**
     * The native client handle for the current tunnel, or 0 when there is none. It is read and
     * zeroed under nativeLock so that disconnect and destroy never use a freed handle.
     */
    private var nativeHandle: Long = 0

    // Service-scoped CoroutineScope for reconnect loops. Cancelled in onDestroy().
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Reconnect state
    @Volatile
    private var userWantsConnected = false
    /**
     * A null value means "let the API choose a server". A blank id from an intent or from
     * preferences is turned into null before it is stored here.
     */
    private var desiredServerId: String? = null
    /**
     * The transport mode the user asked for. Whitelist connections override it through
     * effectiveTransportMode().
     */
    private var desiredTransportMode = 0
    /**
     * The count of attempts in the current reconnect cycle. The loop increments it before each
     * try. It is reset to 0 when a tunnel comes up, when the network changes, while waiting for a
     * network and after the throttle pause.
     */
    private var reconnectAttempt = 0
    private var reconnectJob: Job? = null
    /**
     * The single active reconnect coroutine. Its isActive state also tells scheduleReconnect and
     * the network callbacks that a reconnect is already under way.
     */
    private var smartReconnectJob: Job? = null

    // Network monitoring
    private val networkMonitor by lazy { NetworkMonitor(applicationContext) }
    /**
     * Guards against registering the NetworkMonitor callbacks and calling start() twice.
     */
    private var networkMonitorStarted = false

    // API client (created lazily)
    private val api by lazy { ApiClient(applicationContext) }

    // Backoff policy
    private val maxReconnectAttempts = 5  // After 5 attempts, show connection issues and pause

    // Current connection parameters for reconnection
    private var currentServer: String = ""
    /**
     * The server, SNI and token of the last native connection. The first reconnect attempt on
     * Wi-Fi reuses them. They are not persisted, so after an OS restart they are blank.
     */
    private var currentSni: String = ""
    private var currentToken: String = ""
    /**
     * A non-blank value together with CONNECTION_TYPE_VLESS sends the first reconnect attempt on
     * Wi-Fi through connectVless with this saved JSON.
     */
    private var currentVlessConfig: String = ""
    private var currentRealitySni: String = ""
    private var currentRealitySecret: String = ""
    /**
     * Holds either CONNECTION_TYPE_NATIVE or CONNECTION_TYPE_VLESS, and decides which cached
     * credentials the fast path tries.
     */
    private var currentConnectionType: String = CONNECTION_TYPE_NATIVE
    /**
     * True while a whitelist server is in use. It forces transport mode 3, and on Wi-Fi the
     * reconnect loop drops it in favour of a standard server.
     */
    private var currentIsWhitelist = false

    // Suppress network events shortly after connect/reconnect.
    private var suppressNetworkEventsUntilMs: Long = 0L
    /**
     * The last known transport. NONE means unknown or lost, and a change from NONE is not counted
     * as a transport flip.
     */
    private var lastNetworkType: NetworkMonitor.NetworkType = NetworkMonitor.NetworkType.NONE

    /**
     * Every getString call in this service resolves against the context returned by
     * AppLanguage.wrap.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    /**
     * The channel must exist before the first startForeground call, because on Android 8 and later
     * a notification posted to an unknown channel is not shown.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Entry point for connect/disconnect intent actions.
     *
     * The service may be restarted by the OS, so the connection intent is
     * persisted and restored when no known action is given.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only two actions are recognised. Anything else, including the null intent the OS sends
        // after a sticky restart, goes to the restore branch.
        when (intent?.action) {
            ACTION_CONNECT -> {
                val serverIdRaw = intent.getStringExtra("server_id")
                // A blank id is turned into null so that the API picks the server.
                // persistConnectionIntent stores null as an empty string, and the restore path
                // turns it back into null.
                val serverId = serverIdRaw?.takeIf { it.isNotBlank() }
                val server = intent.getStringExtra("server") ?: ""
                val sni = intent.getStringExtra("sni") ?: ""
                val token = intent.getStringExtra("token") ?: ""
                val transportMode = intent.getIntExtra("transport_mode", 0)
                val realitySni = intent.getStringExtra("reality_sni") ?: ""
                val realitySecret = intent.getStringExtra("reality_secret") ?: ""
                // Keep the previous epoch if the intent carries none
                currentEpoch = intent.getLongExtra("epoch", currentEpoch)

                // Track desired intent
                userWantsConnected = true
                // Resetting the counter and cancelling both jobs before any new work stops an
                // older reconnect loop from overriding this explicit request.
                reconnectAttempt = 0
                reconnectJob?.cancel()
                smartReconnectJob?.cancel()
                // A previous disconnect may have left stopping set. Without this reset the end
                // handlers of the new tunnel would return early and never schedule a reconnect.
                stopping.set(false)
                desiredServerId = serverId
                desiredTransportMode = transportMode
                currentRealitySni = realitySni
                currentRealitySecret = realitySecret
                startNetworkMonitoring()
                // The current transport is read only after monitoring has started, so the Wi-Fi
                // check below sees a real value. The value also primes flip detection.
                lastNetworkType = networkMonitor.currentNetworkType

                // Check for VLESS config
                val vlessJson = intent.getStringExtra("vless_config_json") ?: ""
                // A non-blank VLESS JSON takes priority: server, SNI and token from the same
                // intent are then ignored.
                val isVless = vlessJson.isNotBlank()
                val isWhitelistServer = intent.getBooleanExtra("is_whitelist", false)

                val isWifi = lastNetworkType == NetworkMonitor.NetworkType.WIFI

                // Whitelist servers are not used on Wi-Fi; fall back to a standard server
                if (isWhitelistServer && isWifi) {
                    android.util.Log.w(TAG, "WL server requested on WiFi, falling back to standard")
                    currentVlessConfig = ""
                    currentConnectionType = CONNECTION_TYPE_NATIVE
                    currentIsWhitelist = false
                    currentServer = ""
                    currentSni = ""
                    currentToken = ""
                    desiredServerId = null
                    // The cleared credentials and the null server id are written before the
                    // reconnect starts, so a restart during the switch also asks the API for any
                    // standard server.
                    persistConnectionIntent()
                    startForeground(NOTIFICATION_ID, buildNotification(notificationStatusSwitchingStandard()))
                    if (isRunning) {
                        // An existing tunnel is told to stop. The reconnect loop launched next
                        // waits for it to finish through awaitTunnelTeardown before it connects
                        // again.
                        signalNativeDisconnect()
                    }
                    // On Wi-Fi the loop finds currentIsWhitelist false and no cached credentials.
                    // Its fast path therefore does nothing, and it goes straight to
                    // refreshAndConnectStandard.
                    smartReconnect(trigger = "wl_requested_on_wifi", immediate = true)
                    // Returns early with START_STICKY so the OS restarts the service with a null
                    // intent if it is killed during the switch.
                    return START_STICKY
                }

                if (isVless) {
                    currentServer = ""
                    currentSni = ""
                    currentToken = ""
                    currentVlessConfig = vlessJson
                    currentConnectionType = CONNECTION_TYPE_VLESS
                    // A whitelist VLESS server keeps the whitelist flag. On a later Wi-Fi
                    // reconnect this flag makes the loop switch to a standard server.
                    currentIsWhitelist = isWhitelistServer
                    persistConnectionIntent()
                    if (isRunning) {
                        android.util.Log.i(TAG, "Connect requested while running, rotating tunnel")
                        // The requested config is connected once the old tunnel has ended. The
                        // reconnect that endVlessTunnel schedules is skipped while this job runs,
                        // so the cellular probe cannot pick another server.
                        signalNativeDisconnect()
                        smartReconnectJob = serviceScope.launch {
                            awaitTunnelTeardown()
                            connectVless(vlessJson)
                        }
                    } else {
                        // No tunnel is running, so the connection starts at once. connectVless
                        // returns after launching its thread, and the outcome arrives later
                        // through endVlessTunnel.
                        connectVless(vlessJson)
                    }
                } else {
                    currentServer = server
                    currentSni = sni
                    currentToken = token
                    currentVlessConfig = ""
                    currentConnectionType = CONNECTION_TYPE_NATIVE
                    currentIsWhitelist = isWhitelistServer
                    // The intent is persisted before the payload check below. A blank payload
                    // therefore still leaves a restorable intent that makes the restart path
                    // reconnect through the API.
                    persistConnectionIntent()

                    if (server.isBlank() || sni.isBlank() || token.isBlank()) {
                        // Don't attempt a native connection with empty credentials;
                        // fall back to smart reconnect, which fetches fresh ones from the API.
                        android.util.Log.w(TAG, "Missing connect payload, requesting fresh session from API")
                        startForeground(NOTIFICATION_ID, buildNotification(notificationStatusConnecting()))
                        smartReconnect(trigger = "missing_connect_payload", immediate = true)
                        return START_STICKY
                    }

                    if (isRunning) {
                        android.util.Log.i(TAG, "Connect requested while running, rotating tunnel")
                        // The requested server is connected once the old tunnel has ended. The
                        // reconnect that endTunnel schedules is skipped while this job runs, so
                        // the cellular probe cannot pick another server.
                        signalNativeDisconnect()
                        smartReconnectJob = serviceScope.launch {
                            awaitTunnelTeardown()
                            connect(server, sni, token, effectiveTransportMode(), realitySni, realitySecret)
                        }
                    } else {
                        // This runs on the main thread. connect creates the native client here and
                        // moves the blocking handshake to the tunnel thread.
                        connect(server, sni, token, effectiveTransportMode(), realitySni, realitySecret)
                    }
                }
            }
            ACTION_DISCONNECT -> {
                // disconnectAndStop can block this thread while it waits up to 10 seconds for the
                // tunnel thread to end.
                disconnectAndStop()
                // START_NOT_STICKY stops the OS from restarting the service after an explicit
                // disconnect.
                return START_NOT_STICKY
            }
            else -> {
                // Null intent (OS restart) or unknown action.
                // Only restore connection if user previously wanted to be connected.
                val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                // The flag is cleared by explicit disconnects and auth failures, so only an
                // unexpected kill leaves it set to true.
                if (prefs.getBoolean(KEY_USER_WANTS_CONNECTED, false)) {
                    android.util.Log.i(TAG, "Service restarted by OS, restoring connection")
                    userWantsConnected = true
                    desiredServerId = prefs.getString(KEY_DESIRED_SERVER_ID, null)
                        ?.takeIf { it.isNotBlank() }
                    desiredTransportMode = prefs.getInt(KEY_DESIRED_TRANSPORT_MODE, 0)
                    // Server, SNI and token are not restored. After a restart the first attempt on
                    // Wi-Fi can reuse only a saved VLESS config; a native connection goes to the
                    // API refresh.
                    currentConnectionType = prefs.getString(KEY_CURRENT_CONNECTION_TYPE, CONNECTION_TYPE_NATIVE)
                        ?: CONNECTION_TYPE_NATIVE
                    currentVlessConfig = prefs.getString(KEY_CURRENT_VLESS_CONFIG, "") ?: ""
                    currentIsWhitelist = prefs.getBoolean(KEY_CURRENT_IS_WHITELIST, false)
                    stopping.set(false)
                    // The service is put in the foreground before the asynchronous reconnect. A
                    // restarted service has no tunnel yet to justify its notification.
                    startForeground(NOTIFICATION_ID, buildNotification(notificationStatusReconnecting()))
                    startNetworkMonitoring()
                    lastNetworkType = networkMonitor.currentNetworkType
                    smartReconnect(trigger = "service_restart", immediate = true)
                } else {
                    android.util.Log.w(TAG, "Ignoring unknown action: ${intent?.action}")
                    // No connection was wanted, so a restart or an unknown action just ends the
                    // service.
                    stopSelf()
                }
            }
        }
        // START_STICKY lets the OS recreate the service with a null intent after it is killed,
        // which leads to the restore branch above.
        return START_STICKY
    }

    /**
     * The lambda passed to .apply here is Kotlin's scope function on the editor, not
     * Editor.apply(). Nothing is written until commit(), which writes synchronously, so the intent
     * is on disk before a connect attempt that might be interrupted.
     */
    private fun persistConnectionIntent() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putBoolean(KEY_USER_WANTS_CONNECTED, true)
            .apply {
                if (desiredServerId != null) {
                    putString(KEY_DESIRED_SERVER_ID, desiredServerId)
                } else {
                    // A null server id is stored as an empty string. The restore path maps a blank
                    // value back to null.
                    putString(KEY_DESIRED_SERVER_ID, "")
                }
            }
            .putInt(KEY_DESIRED_TRANSPORT_MODE, desiredTransportMode)
            .putString(KEY_CURRENT_CONNECTION_TYPE, currentConnectionType)
            .putString(KEY_CURRENT_VLESS_CONFIG, currentVlessConfig)
            .putBoolean(KEY_CURRENT_IS_WHITELIST, currentIsWhitelist)
            .commit()
    }

    /**
     * Unlike the companion version, this one removes all stored connection details, so a later
     * restart cannot reuse a stale server or config.
     */
    private fun clearConnectionIntent() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putBoolean(KEY_USER_WANTS_CONNECTED, false)
            .remove(KEY_DESIRED_SERVER_ID)
            .remove(KEY_DESIRED_TRANSPORT_MODE)
            .remove(KEY_CURRENT_CONNECTION_TYPE)
            .remove(KEY_CURRENT_VLESS_CONFIG)
            .remove(KEY_CURRENT_IS_WHITELIST)
            .apply()
    }

    /**
     * The setting is re-read at each teardown, so a change takes effect the next time a tunnel
     * ends.
     */
    private fun killSwitchEnabled(): Boolean =
        SecureStorage.loadKillSwitch(applicationContext)

    /** Effective transport mode: whitelist servers always use REALITY (mode 3). */
    private fun effectiveTransportMode(): Int =
        if (currentIsWhitelist) 3 else desiredTransportMode

    // ===== Network Monitoring Callbacks =====

    private fun startNetworkMonitoring() {
        // onStartCommand calls this on every connect. Without the guard the callbacks would be
        // replaced and start() called again.
        if (networkMonitorStarted) return

        // The lambda is labelled so the redundancy check can leave it early. A flip needs a known
        // previous type: a change from WIFI to CELLULAR is a flip, a change from NONE to WIFI is
        // not.
        networkMonitor.onNetworkChanged = onNetworkChanged@{
            networkAvailable = true
            if (userWantsConnected) {
                val newType = networkMonitor.currentNetworkType
                val transportFlipped = newType != lastNetworkType &&
                        lastNetworkType != NetworkMonitor.NetworkType.NONE
                // The new type is stored before the grace check, so an event that is suppressed
                // still updates the baseline for the next comparison.
                lastNetworkType = newType

                // Grace period: ignore network events shortly after connect/reconnect.
                if (android.os.SystemClock.elapsedRealtime() < suppressNetworkEventsUntilMs) {
                    android.util.Log.d(TAG, "Suppressing network change event (grace period)")
                } else {
                    // Skip if smartReconnect job is already active (e.g., user just selected a different server)
                    if (!transportFlipped && smartReconnectJob?.isActive == true) {
                        android.util.Log.d(TAG, "Skipping redundant network change, smartReconnect in progress")
                        return@onNetworkChanged
                    }
                    // Real network transition — reconnect.
                    reconnectAttempt = 0
                    android.util.Log.i(TAG, "Physical network changed (type=$newType, flipped=$transportFlipped), re-evaluating")
                    if (isRunning) {
                        // The tunnel thread then ends and endTunnel queues scheduleReconnect. That
                        // call returns without effect while the job launched below is still
                        // active.
                        signalNativeDisconnect()
                    }
                    // Debounce transport-type flips to coalesce rapid
                    // Wi-Fi↔Cellular bounces.
                    val debounce = if (transportFlipped) TRANSPORT_CHANGE_DEBOUNCE_MS else 0L
                    // For a flip, immediate is false and the extra delay is 3000 ms.
                    // smartReconnectDelayed then sleeps 3000 ms and skips its own backoff, because
                    // the extra delay is not 0. A plain change runs with no delay at all.
                    smartReconnect(
                        trigger = if (transportFlipped) "transport_changed" else "network_changed",
                        immediate = debounce == 0L,
                        extraDelayMs = debounce,
                    )
                }
            }
        }
        // No reconnect is started here. The ended tunnel's handler schedules one, and that loop
        // polls until a network object appears again.
        networkMonitor.onNetworkLost = {
            networkAvailable = false
            if (userWantsConnected) {
                android.util.Log.i(TAG, "All physical networks lost, waiting for recovery")
                lastNetworkType = NetworkMonitor.NetworkType.NONE
                updateNotification(notificationStatusWaitingForNetwork())
                // The native loop is told to stop right away, instead of waiting for it to notice
                // that the underlying network is gone.
                signalNativeDisconnect()
            }
        }
        // This acts only when no tunnel is running, which covers recovery after onNetworkLost. A
        // network that arrives while a tunnel is up is handled by onNetworkChanged.
        networkMonitor.onNetworkAvailable = {
            networkAvailable = true
            if (userWantsConnected && !isRunning) {
                // Grace period: suppress available events shortly after connect/reconnect.
                if (android.os.SystemClock.elapsedRealtime() < suppressNetworkEventsUntilMs) {
                    android.util.Log.d(TAG, "Suppressing network available event (grace period)")
                } else {
                    lastNetworkType = networkMonitor.currentNetworkType
                    reconnectAttempt = 0
                    android.util.Log.i(TAG, "Network became available (type=$lastNetworkType), reconnecting tunnel")
                    smartReconnect(trigger = "network_available", immediate = true)
                }
            }
        }
        // Validation changes are only logged. They never trigger a reconnect.
        networkMonitor.onValidationChanged = { validated ->
            android.util.Log.i(TAG, "Network validation changed: validated=$validated")
        }
        // All callbacks are assigned before start(), so events delivered during registration reach
        // them.
        networkMonitor.start()
        networkMonitorStarted = true
        // The state is read after start() to seed the cached flags, since a callback may not fire
        // for a network that is already up.
        networkAvailable = networkMonitor.isNetworkAvailable
        lastNetworkType = networkMonitor.currentNetworkType
    }

    /**
     * Safe to call more than once. Teardown paths call it unconditionally.
     */
    private fun stopNetworkMonitoring() {
        if (!networkMonitorStarted) return
        networkMonitor.stop()
        networkMonitorStarted = false
    }

    // ===== Backoff Reconnect =====

    @Volatile
    private var networkAvailable = true

    /**
     * Schedule a reconnect attempt after the current backoff delay.
     *
     * @param trigger human-readable label for logging
     * @param immediate if true, skip the backoff delay.
     */
    private fun scheduleReconnect(trigger: String, immediate: Boolean = false) {
        // Reached from the tunnel end handlers and from a failed client creation. It runs only
        // while the user still wants a connection.
        if (!userWantsConnected) return
        // Delegate to smartReconnect for consistent reconnect logic.
        // If smartReconnect is already running, don't restart it.
        if (smartReconnectJob?.isActive == true) {
            android.util.Log.d(TAG, "scheduleReconnect($trigger) skipped, smartReconnect already running")
            return
        }
        // A tunnel started after the old one ended, such as a requested server's, is left alone.
        if (isRunning) return
        // The backoff uses the next attempt number. For example, with reconnectAttempt 2 the
        // attempt is 3, giving 8 s plus 0 to 3 s of jitter, so 8000 to 11000 ms. The end handlers
        // pass immediate = true, so their delay is 0.
        val delayMs = if (immediate) 0L
            else computeBackoffDelayMs(attempt = reconnectAttempt + 1)
        // immediate = true is passed so that smartReconnectDelayed does not add a second backoff
        // on top of delayMs.
        smartReconnect(trigger, immediate = true, extraDelayMs = delayMs)
    }

    /**
     * Smart reconnection: cancels any reconnect in progress, waits
     * [extraDelayMs] if given, then runs [runSmartReconnectLoop].
     */
    private fun smartReconnect(
        trigger: String,
        immediate: Boolean = false,
        extraDelayMs: Long = 0L,
    ) {
        // Returns quietly after disconnectAndStop or handleUnauthorized have turned the user
        // intent off.
        if (!userWantsConnected) return

        // Cancelling the old jobs first keeps a single reconnect loop alive. The latest trigger
        // always wins.
        smartReconnectJob?.cancel()
        reconnectJob?.cancel()

        // The delay is part of the new job, so a later smartReconnect call cancels it.
        smartReconnectJob = serviceScope.launch {
            smartReconnectDelayed(extraDelayMs, trigger, immediate)
        }
    }

    /**
     * Coroutine body launched by smartReconnect. Sleeps [extraDelayMs] if positive, stops if the user
     * no longer wants to be connected, waits the backoff delay when neither [immediate] nor an extra
     * delay was given, then runs the reconnect loop.
     */
    private suspend fun smartReconnectDelayed(extraDelayMs: Long, trigger: String, immediate: Boolean) {
        // Cancelling the job during this delay throws CancellationException, and the loop never
        // runs.
        if (extraDelayMs > 0) {
            android.util.Log.d(TAG, "smartReconnect($trigger) waiting ${extraDelayMs}ms before run")
            delay(extraDelayMs)
        }
        // The user may have disconnected during the delay. Checking again here avoids a connect
        // that nobody wants.
        if (!userWantsConnected) return
        // A backoff applies only when the caller asked for neither an immediate run nor an
        // explicit delay. For example, with reconnectAttempt 0 this waits 2 s.
        if (!immediate && extraDelayMs == 0L) {
            delay(computeBackoffDelayMs(reconnectAttempt + 1))
        }
        runSmartReconnectLoop(trigger)
    }

    /**
     * Reconnect loop:
     *  - Wait for a network object before trying
     *  - Throttle: after [maxReconnectAttempts] attempts, pause 60s
     *  - Wi-Fi/other: cached credentials on the first attempt, then an API refresh
     *  - Cellular: probe non-WL servers, then fall back to a WL server
     *  - Exponential backoff with jitter between attempts
     */
    private suspend fun runSmartReconnectLoop(trigger: String) {
        // Wait for old tunnel to fully tear down (release native handle).
        awaitTunnelTeardown()

        // Each pass is one attempt. The loop ends when a connect method leaves isRunning true,
        // when the user intent turns off, or when the job is cancelled.
        while (true) {
            if (!userWantsConnected) return
            // Check if network is available
            if (!networkMonitor.hasNetworkObject) {
                // The counter is reset so that an outage never leads to the throttle pause.
                reconnectAttempt = 0
                lastNetworkType = NetworkMonitor.NetworkType.NONE
                updateNotification(notificationStatusWaitingForNetwork())
                // Keep the service in the foreground while waiting.
                broadcastStatus("connecting")
                // Poll until a network appears.
                while (userWantsConnected && !networkMonitor.hasNetworkObject) {
                    delay(2_000)
                }
                if (!userWantsConnected) return
                // The transport is refreshed after the wait, so the choice below uses the network
                // that just appeared.
                lastNetworkType = networkMonitor.currentNetworkType
            }

            // Check reconnect attempt limit
            val attempt = reconnectAttempt + 1
            // Attempts 1 to 5 run normally. When attempt 6 would start, the loop pauses 60 s and
            // starts counting again from 1.
            if (attempt > maxReconnectAttempts) {
                android.util.Log.w(TAG, "Reconnect throttled after $maxReconnectAttempts attempts ($trigger)")
                reconnectAttempt = 0
                updateNotification(notificationStatusConnectionIssues())
                broadcastStatus("connecting")
                delay(60_000)
                continue
            }
            // The counter is stored before connecting. A tunnel that comes up later resets it on
            // its own thread.
            reconnectAttempt = attempt
            broadcastStatus("connecting")

            val type = networkMonitor.currentNetworkType
            android.util.Log.i(TAG, "smartReconnect run ($trigger) attempt=$attempt netType=$type connType=$currentConnectionType")

            when (type) {
                NetworkMonitor.NetworkType.WIFI, NetworkMonitor.NetworkType.OTHER -> {
                    // The flag is saved because it is cleared just below. Dropping the preferred
                    // server makes the API choose a standard one.
                    val wasWhitelist = currentIsWhitelist
                    if (wasWhitelist) {
                        updateNotification(notificationStatusSwitchingStandard())
                        desiredServerId = null
                    } else {
                        updateNotification(notificationStatusReconnectingAttempt(attempt))
                    }
                    currentIsWhitelist = false
                    // The cleared whitelist flag and the server choice are persisted, so a restart
                    // does not bring the whitelist server back.
                    persistConnectionIntent()

                    // Cached credentials are tried only on the first attempt and only when the
                    // previous server was not a whitelist one. All later attempts fetch fresh
                    // credentials.
                    if (attempt == 1 && !wasWhitelist) {
                        // Fast path: try cached credentials first
                        if (currentConnectionType == CONNECTION_TYPE_VLESS && currentVlessConfig.isNotBlank()) {
                            connectVless(currentVlessConfig, fromReconnect = true)
                            // isRunning here means only that the tunnel thread started. If the
                            // handshake then fails, endVlessTunnel queues scheduleReconnect, which
                            // starts a new loop once this one has returned, and reconnectAttempt
                            // carries over.
                            if (isRunning) return
                        } else if (currentServer.isNotBlank() && currentToken.isNotBlank()) {
                            connect(
                                server = currentServer,
                                sni = currentSni,
                                token = currentToken,
                                transportMode = effectiveTransportMode(),
                                realitySni = currentRealitySni,
                                realitySecret = currentRealitySecret,
                                fromReconnect = true,
                            )
                            if (isRunning) return
                        }
                    }

                    // RefreshAPI: full API refresh with fresh session tokens
                    val success = refreshAndConnectStandard(attempt)
                    // A 401 inside the refresh turns the user intent off. The check comes before
                    // the result so the loop stops without waiting for a backoff.
                    if (!userWantsConnected) return
                    if (success) return

                    // reconnectAttempt equals attempt here, so attempt 2 waits 4000 or 5000 ms
                    // before the next pass.
                    delay(computeBackoffDelayMs(attempt = reconnectAttempt))
                }

                NetworkMonitor.NetworkType.CELLULAR -> {
                    updateNotification(notificationStatusCheckingConnection())
                    // Exclusions are kept only within one cellular attempt. Each new attempt
                    // probes the full server list again.
                    probeExcludedServerIds.clear()

                    // FastProbe: try non-WL servers fetched from the API
                    val probeHandle = fastProbeNormal()
                    // The probe may have hit a 401, which turns the intent off and stops the
                    // service. The loop must not go on connecting after that.
                    if (!userWantsConnected) return

                    if (probeHandle != null) {
                        currentIsWhitelist = false
                        persistConnectionIntent()
                        // The probed handle already finished its handshake. It is handed to
                        // connect, which adopts it instead of creating a new client.
                        connectWithHandshakenHandle(probeHandle)
                        if (isRunning) return
                    }

                    // Fall back to a WL server with refreshed credentials
                    android.util.Log.i(TAG, "Fast-probe exhausted, switching to WL server")
                    updateNotification(notificationStatusSwitchingProtected())
                    // The flag is set before the refresh, so effectiveTransportMode returns 3 when
                    // connectApiResponse builds the connection.
                    currentIsWhitelist = true
                    val wlSuccess = refreshAndConnectWl()
                    if (!userWantsConnected) return
                    if (wlSuccess) return

                    delay(computeBackoffDelayMs(attempt = reconnectAttempt))
                }

                // NONE is handled by going back to the top, where the network check and the
                // attempt limit apply again.
                NetworkMonitor.NetworkType.NONE -> {
                    // Loop back and wait for a network
                    continue
                }
            }
        }
    }

    /** Server IDs to exclude from fast-probe API calls. */
    private val probeExcludedServerIds = mutableListOf<String>()

    /**
     * FastProbeNormal: try non-WL servers fetched from the API.
     * Max 3 iterations, each handshake with a 7s timeout.
     */
    private suspend fun fastProbeNormal(): ProbeSuccess? {
        // Each pass asks the API for a non-whitelist server and excludes every server that already
        // failed. So three passes can try up to three different servers.
        val maxProbeAttempts = 3

        repeat(maxProbeAttempts) { i ->
            if (!userWantsConnected) return null

            // The exclusion list is copied, so entries added later in this probe never change a
            // request already in flight.
            val resp = try {
                api.connect(
                    serverId = null,
                    preferredProtocol = CONNECTION_TYPE_NATIVE,
                    excludeServerIds = probeExcludedServerIds.toList(),
                )
            } catch (e: UnauthorizedException) {
                // handleUnauthorized turns the intent off and stops the service. Returning null
                // makes the caller see that userWantsConnected is false.
                handleUnauthorized(e.message)
                return null
            } catch (e: CancellationException) {
                // A cancelled loop stops here, before it can go on to change the whitelist flag.
                throw e
            } catch (e: Exception) {
                android.util.Log.w(TAG, "fastProbe[${i + 1}/$maxProbeAttempts]: api.connect failed: ${e.message}")
                // When the API call itself fails there is no server id to exclude, so the next
                // pass sends the same request.
                return@repeat
            }

            // The API offers a whitelist server only when no standard server is left, so the probe
            // stops early instead of using up its passes.
            if (resp.server.isWhitelist) {
                android.util.Log.i(TAG, "fastProbe: no non-WL servers available")
                return null
            }

            val isVless = resp.server.isVless && resp.server.vlessConfig != null
            val server = "${resp.server.ip}:${resp.server.port}"
            val serverId = resp.server.id
            android.util.Log.i(TAG, "fastProbe[${i + 1}/$maxProbeAttempts] trying $serverId ($server, vless=$isVless)")

            if (isVless) {
                val configJson = Gson().toJson(resp.server.vlessConfig)
                // VLESS probe clients are created with both stealth options off, the same as
                // connectVless.
                val handshakenHandle = NativeLib.createClient(false, false)
                // A handle of 0 means client creation failed. The server is excluded and the next
                // pass tries another one.
                if (handshakenHandle == 0L) {
                    probeExcludedServerIds.add(resp.server.id)
                    return@repeat
                }

                // probeHandshake returns null on timeout, so a server that does not answer within
                // 7 s is treated like an err: reply.
                val response = probeHandshake(handshakenHandle, i + 1) {
                    NativeLib.handshakeVless(handshakenHandle, configJson)
                }

                if (response != null && !response.startsWith("err:")) {
                    val assignedIp = response.removePrefix("ok:")
                    android.util.Log.i(TAG, "fastProbe[${i + 1}]: VLESS ok, assignedIp=$assignedIp")
                    // The server and its config are recorded so that a later first-attempt fast
                    // path on Wi-Fi can reuse them.
                    desiredServerId = resp.server.id
                    currentVlessConfig = configJson
                    currentConnectionType = CONNECTION_TYPE_VLESS
                    // The handle's ownership passes to the caller inside ProbeSuccess. The mode is
                    // 0 because VLESS ignores the transport mode.
                    return ProbeSuccess(handshakenHandle, resp.server, assignedIp, 0, isVlessProbe = true, vlessConfigJson = configJson)
                }

                // Every failed handle is destroyed here, before the server is excluded, so no
                // client is left open between passes.
                NativeLib.destroyClient(handshakenHandle)
                probeExcludedServerIds.add(resp.server.id)
            } else {
                val sni = resp.server.sniHostname
                val token = resp.sessionJwt ?: ""
                val realitySni = resp.server.realitySni ?: ""
                val realitySecret = resp.server.realitySecret ?: ""
                // The user's mode is used, not effectiveTransportMode(), because the probe only
                // ever tries non-whitelist servers.
                val transportMode = desiredTransportMode

                // Native probe clients get the same stealth settings that connect would use, so
                // the adopted handle behaves like a fresh one.
                val stealthConstant = SecureStorage.loadStealthConstantPadding(applicationContext)
                val stealthDummy = SecureStorage.loadStealthDummyTraffic(applicationContext)
                val handshakenHandle = NativeLib.createClient(
                    stealthPadding = stealthConstant,
                    stealthDummyTraffic = stealthDummy,
                )
                if (handshakenHandle == 0L) {
                    probeExcludedServerIds.add(resp.server.id)
                    return@repeat
                }

                val response = probeHandshake(handshakenHandle, i + 1) {
                    NativeLib.handshake(
                        handshakenHandle, server, sni, token, true,
                        transportMode, realitySni, realitySecret,
                    )
                }

                if (response != null && !response.startsWith("err:")) {
                    val assignedIp = response.removePrefix("ok:")
                    android.util.Log.i(TAG, "fastProbe[${i + 1}]: native ok, assignedIp=$assignedIp")
                    desiredServerId = resp.server.id
                    // The credentials that worked, including the session token, are kept for a
                    // later fast-path reconnect.
                    currentServer = server
                    currentSni = sni
                    currentToken = token
                    currentRealitySni = realitySni
                    currentRealitySecret = realitySecret
                    currentConnectionType = CONNECTION_TYPE_NATIVE
                    // The same assignedIp is later passed to connect, which then skips its own
                    // handshake.
                    return ProbeSuccess(handshakenHandle, resp.server, assignedIp, transportMode)
                }

                NativeLib.destroyClient(handshakenHandle)
                probeExcludedServerIds.add(resp.server.id)
            }
        }
        return null
    }

    /** Helper to run a handshake in IO dispatcher with a timeout. */
    private suspend fun probeHandshake(handle: Long, attempt: Int, block: () -> String?): String? {
        // The blocking native call runs in serviceScope, not as a child of the caller, so
        // cancelling the caller does not interrupt the call itself. The handle is freed only after
        // the call has returned.
        val deferred = serviceScope.async(Dispatchers.IO) { block() }
        return try {
            // On timeout, disconnect unblocks the native call and the await waits for it to
            // return. Only then is null returned, so the caller can destroy the handle while no
            // native call is using it.
            withTimeoutOrNull(7_000L) { deferred.await() } ?: run {
                NativeLib.disconnect(handle)
                runCatching { deferred.await() }
                android.util.Log.i(TAG, "fastProbe[$attempt]: timeout")
                null
            }
        } catch (e: CancellationException) {
            serviceScope.launch {
                runCatching { deferred.await() }
                NativeLib.destroyClient(handle)
            }
            throw e
        }
    }

    /** RefreshAPI: call backend API, try connect with fresh credentials. */
    private suspend fun refreshAndConnectStandard(attempt: Int): Boolean {
        return try {
            // After repeated failures, let the API pick any server.
            val serverId = if (attempt >= 3) null else desiredServerId
            val resp = api.connect(serverId, CONNECTION_TYPE_NATIVE)
            // A whitelist answer is refused here. Whitelist servers are reached only through
            // refreshAndConnectWl.
            if (resp.server.isWhitelist) {
                android.util.Log.w(TAG, "refreshAndConnectStandard: API returned WL server")
                return false
            }
            desiredServerId = resp.server.id
            currentIsWhitelist = false
            // The result is isRunning, meaning a tunnel thread started. The handshake outcome
            // arrives later through the end handler.
            connectApiResponse(resp, fromReconnect = true)
        } catch (e: UnauthorizedException) {
            handleUnauthorized(e.message)
            false
        } catch (e: Exception) {
            android.util.Log.w(TAG, "refreshAndConnectStandard failed: ${e.message}")
            false
        }
    }

    /** Fetch a WL server from the API and connect with it. */
    private suspend fun refreshAndConnectWl(): Boolean {
        return try {
            // Passing "wl" as the protocol with no server id asks the API for a whitelist server.
            val resp = api.connect(null, "wl")
            if (!resp.server.isWhitelist) {
                android.util.Log.w(TAG, "refreshAndConnectWl: API returned non-WL server")
                return false
            }
            desiredServerId = resp.server.id
            currentIsWhitelist = true
            connectApiResponse(resp, fromReconnect = true)
        } catch (e: UnauthorizedException) {
            handleUnauthorized(e.message)
            false
        } catch (e: Exception) {
            android.util.Log.w(TAG, "refreshAndConnectWl failed: ${e.message}")
            false
        }
    }

    /**
     * A VLESS config in the response wins. Otherwise the native path is built from ip and port,
     * and the fields of the other path are cleared so a restart cannot mix the two.
     */
    private fun connectApiResponse(resp: ConnectData, fromReconnect: Boolean): Boolean {
        if (resp.server.isVless && resp.server.vlessConfig != null) {
            val configJson = Gson().toJson(resp.server.vlessConfig)
            currentVlessConfig = configJson
            currentConnectionType = CONNECTION_TYPE_VLESS
            currentServer = ""
            currentSni = ""
            currentToken = ""
            // The intent is persisted before connecting, so an OS kill during the handshake
            // restores this server's type and config.
            persistConnectionIntent()
            connectVless(configJson, fromReconnect = fromReconnect)
        } else {
            val server = "${resp.server.ip}:${resp.server.port}"
            val sni = resp.server.sniHostname
            val token = resp.sessionJwt ?: ""
            val realitySni = resp.server.realitySni ?: ""
            val realitySecret = resp.server.realitySecret ?: ""

            currentServer = server
            currentSni = sni
            currentToken = token
            currentRealitySni = realitySni
            currentRealitySecret = realitySecret
            currentConnectionType = CONNECTION_TYPE_NATIVE
            currentVlessConfig = ""
            persistConnectionIntent()

            connect(
                server = currentServer,
                sni = currentSni,
                token = currentToken,
                transportMode = effectiveTransportMode(),
                realitySni = currentRealitySni,
                realitySecret = currentRealitySecret,
                fromReconnect = fromReconnect,
            )
        }
        // The value is true once a tunnel thread has started. The caller cannot tell a handshake
        // failure from this result.
        return isRunning
    }

    /**
     * An auth failure is final. The persisted intent is cleared so that a restart does not retry
     * with bad credentials.
     */
    private fun handleUnauthorized(message: String?) {
        android.util.Log.e(TAG, "Reconnect unauthorized: $message")
        userWantsConnected = false
        clearConnectionIntent()
        val error = message ?: getString(R.string.error_unauthorized)
        // The auth_failed reason is broadcast so the UI can tell this stop apart from an ordinary
        // disconnect.
        broadcastStatus("error", error = error, disconnectReason = "auth_failed")
        stopNetworkMonitoring()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Carries a handle whose handshake has finished, from fastProbeNormal to
     * connectWithHandshakenHandle. The receiver owns the handle and must destroy it if it does not
     * use it.
     */
    private data class ProbeSuccess(
        val handle: Long,
        val server: ServerInfo,
        val assignedIp: String,
        val transportMode: Int,
        val isVlessProbe: Boolean = false,
        val vlessConfigJson: String = "",
    )

    /** Wait until the native tunnel thread has finished before reconnecting. */
    private suspend fun awaitTunnelTeardown() {
        /**
         * Waits for either a running flag or a live thread, because the thread keeps running
         * briefly after endTunnel has already cleared isRunning.
         */
        if (isRunning || tunnelThread?.isAlive == true) {
            android.util.Log.d(TAG, "awaitTunnelTeardown: waiting for tunnel thread to finish")
            signalNativeDisconnect()
            // Poll in 200ms intervals, up to 10s
            var waited = 0L
            // The wait is at most 10 s, in 50 polls of 200 ms. It stops early if the user
            // disconnects meanwhile.
            while ((isRunning || tunnelThread?.isAlive == true) && userWantsConnected && waited < 10_000) {
                delay(200)
                waited += 200
            }
            // With the kill switch on, the TUN stays until the next establish() replaces it.
            releaseResources(keepVpnInterface = killSwitchEnabled())
            if (!killSwitchEnabled()) {
                vpnInterface?.close()
                vpnInterface = null
            }
            // The state is forced to stopped even when the thread is still alive after 10 s, so
            // the caller can start a new tunnel.
            isRunning = false
            currentHandle = 0L
            android.util.Log.d(TAG, "awaitTunnelTeardown: done (waited ${waited}ms)")
        } else if (!killSwitchEnabled()) {
            vpnInterface?.close()
            vpnInterface = null
        }
    }

    /** Exponential backoff: 2^attempt seconds capped at 15s, plus up to 50% jitter. */
    private fun computeBackoffDelayMs(attempt: Int): Long {
        // Attempt numbers below 1 are treated as 1. For attempt 1 the delay is 2 s, and the jitter
        // bound is 1, so nextLong(0, 1) is always 0 and the delay is exactly 2000 ms.
        val safeAttempt = attempt.coerceAtLeast(1)
        val pow = 1 shl safeAttempt
        // From attempt 4 on, 2^attempt is capped. For example 16 becomes 15.
        val delaySec = minOf(pow, 15)
        // The upper bound is exclusive. For 15 s the jitter is 0 to 6 s, so attempt 4 waits
        // between 15000 and 21000 ms.
        val jitter = Random.nextLong(0, (delaySec / 2).coerceAtLeast(1).toLong())
        return (delaySec + jitter) * 1000L
    }

    /** Building a VPN tunnel with a probed handle. */
    private fun connectWithHandshakenHandle(probe: ProbeSuccess) {
        // The VLESS config was saved on the probe result, because connectVless needs it even
        // though the handshake is already done.
        if (probe.isVlessProbe) {
            connectVless(probe.vlessConfigJson, fromReconnect = true, preHandshakenHandle = probe.handle, preHandshakenAssignedIp = probe.assignedIp)
        } else {
            val server = "${probe.server.ip}:${probe.server.port}"
            val sni = probe.server.sniHostname
            // connect uses the token only for its own handshake, which it skips when an assigned
            // IP is passed in.
            val token = ""
            val realitySni = probe.server.realitySni ?: ""
            val realitySecret = probe.server.realitySecret ?: ""
            
            connect(
                server = server,
                sni = sni,
                token = token,
                transportMode = probe.transportMode,
                realitySni = realitySni,
                realitySecret = realitySecret,
                fromReconnect = true,
                preHandshakenHandle = probe.handle,
                preHandshakenAssignedIp = probe.assignedIp,
            )
        }
    }

    // ===== VPN Connection =====

    private fun connect(
        server: String, sni: String, token: String,
        transportMode: Int = 0,
        realitySni: String = "", realitySecret: String = "",
        fromReconnect: Boolean = false,
        preHandshakenHandle: Long = 0L,
        preHandshakenAssignedIp: String = "",
    ) {
        // A second tunnel is never started. A probed handle passed in here would otherwise leak,
        // so it is destroyed.
        if (isRunning) {
            android.util.Log.w(TAG, "Already running")
            if (preHandshakenHandle != 0L) runCatching { NativeLib.destroyClient(preHandshakenHandle) }
            return
        }

        // Suppress network events that fire from the TUN activation itself.
        suppressNetworkEventsUntilMs = android.os.SystemClock.elapsedRealtime() + 4_000L
        stopping.set(false)
        // A reset cleaned flag lets releaseResources free this connection's handle when it ends.
        cleaned.set(false)

        // Start foreground immediately to prevent system from killing us
        startForeground(
            NOTIFICATION_ID,
            buildNotification(if (fromReconnect) notificationStatusReconnecting() else notificationStatusConnecting())
        )

        // A probed handle is adopted as it is. Its stealth options were already set when the probe
        // created it.
        if (preHandshakenHandle != 0L) {
            nativeHandle = preHandshakenHandle
        } else {
            // Phase 0: Create client with the stealth options.
            val stealthConstantPadding = SecureStorage.loadStealthConstantPadding(applicationContext)
            val stealthDummyTraffic    = SecureStorage.loadStealthDummyTraffic(applicationContext)

            nativeHandle = NativeLib.createClient(
                stealthPadding = stealthConstantPadding,
                stealthDummyTraffic = stealthDummyTraffic,
            )
            // The reconnect runs with backoff, since immediate is false. Without a user intent the
            // failure is reported and the service stops.
            if (nativeHandle == 0L) {
                android.util.Log.e(TAG, "Failed to create native client")
                if (userWantsConnected) {
                    scheduleReconnect("native_create_failed")
                } else {
                    broadcastStatus("error", error = getString(R.string.error_failed_to_create_native_vpn_client))
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
                return
            }
        }
        currentHandle = nativeHandle
        // Set before the thread starts, so callers that check isRunning right after this call
        // treat the tunnel as started.
        isRunning = true

        // Broadcast "connecting" status
        broadcastStatus("connecting")

        tunnelThread = Thread {
            var tunnelError: String? = null
            var disconnectReason: String? = null
            // Every exit below, including the early return@Thread statements, passes through
            // finally and endTunnel.
            try {
                // Phase 1: Handshake
                val assignedIp: String
                if (preHandshakenAssignedIp.isNotEmpty()) {
                    android.util.Log.i(TAG, "Reusing probed handle, assignedIp=$preHandshakenAssignedIp")
                    assignedIp = preHandshakenAssignedIp
                } else {
                    android.util.Log.i(TAG, "Phase 1: handshake with $server (transport=$transportMode)")
                    // A null answer is a failed handshake.
                    val response = NativeLib.handshake(
                        nativeHandle, server, sni, token, true, transportMode,
                        realitySni, realitySecret,
                    ) ?: "err:${getString(R.string.error_connection_failed)}"
                    // A null reply is turned into an err: reply, so one check covers both
                    // failures.
                    if (response.startsWith("err:")) {
                        tunnelError = response.removePrefix("err:")
                        disconnectReason = "handshake_failed"
                        android.util.Log.e(TAG, "Handshake error: $tunnelError")
                        return@Thread
                    }
                    // A disconnect or stop may have arrived during the handshake. Going on would
                    // establish a TUN that nobody wants.
                    if (stopping.get() || !userWantsConnected) {
                        android.util.Log.i(TAG, "Disconnect requested during handshake, aborting")
                        return@Thread
                    }
                    // The reply carries the assigned address after "ok:". A reply without that
                    // prefix is used as it is.
                    assignedIp = response.removePrefix("ok:")
                }
                android.util.Log.i(TAG, "Server assigned IP: $assignedIp")

                // Extract server IP (without port) for route exclusion
                val serverIp = server.substringBefore(":")

                // Phase 2: Build TUN interface
                val builder = Builder()
                    .setSession(getString(R.string.app_name))
                    .addAddress(assignedIp, 24)
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("8.8.8.8")
                    .setMtu(1400)
                    .setBlocking(false)

                val bypassIps = SecureStorage.loadBypassRuIps(applicationContext)
                // The UID whitelist is resolved only when bypass is on. An empty array disables
                // the userspace split.
                val bypassUids = if (bypassIps) WhitelistPackages.resolveUids(packageManager) else intArrayOf()
                // With a resolved UID whitelist, route everything through the TUN
                // and let the native engine split traffic in userspace.
                val useSmartSplit = bypassIps && bypassUids.isNotEmpty()

                // Four route layouts. With the userspace split, the whole IPv4 space except the
                // server goes through the TUN. On API 33 and later the same routes are used plus
                // RuGeoRanges.applyBypassRoutes with null. On older versions only
                // applyBypassRoutes with the server IP is used. Without bypass, only the routes
                // that leave out the server are added.
                if (useSmartSplit) {
                    addVpnRoutes(builder, serverIp)
                    android.util.Log.i(TAG, "Smart bypass: ${bypassUids.size} whitelist UIDs, routing in userspace")
                } else if (bypassIps && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    addVpnRoutes(builder, serverIp)
                    RuGeoRanges.applyBypassRoutes(builder, null)
                } else if (bypassIps) {
                    RuGeoRanges.applyBypassRoutes(builder, serverIp)
                } else {
                    addVpnRoutes(builder, serverIp)
                }
                // Route IPv6 into the tunnel as well
                builder.addRoute("::", 0)

                // Installed apps from the list are excluded from the tunnel whatever the route
                // layout.
                excludeBypassApps(builder)
                // The old TUN is closed only after the new one is established. With the kill
                // switch on, the device stays on a VPN interface during the swap.
                val oldInterface = vpnInterface

                vpnInterface = builder.establish()
                oldInterface?.close()

                // establish() returns null when the app is not prepared as the active VPN, for
                // example after the user revoked permission.
                if (vpnInterface == null) {
                    android.util.Log.e(TAG, "Failed to establish VPN interface")
                    tunnelError = getString(R.string.error_failed_to_create_vpn_tunnel)
                    return@Thread
                }

                android.util.Log.i(TAG, "TUN interface created with IP $assignedIp, fd=${vpnInterface!!.fd}")

                // Configure the bypass before tunnel start so the engine
                // has the whitelist ready on the first packet.
                if (useSmartSplit) {
                    // The same ranges and UIDs go to the engine before startTunnel, so the split
                    // is in place from the first packet.
                    val bypassCidrs = RuGeoRanges.RANGES_AGGREGATED.toTypedArray()
                    NativeLib.configureBypass(nativeHandle, this@VpnTunnelService, bypassCidrs, bypassUids)
                    android.util.Log.i(TAG, "Bypass configured: ${bypassCidrs.size} CIDRs, ${bypassUids.size} whitelist UIDs")
                }

                // Update foreground notification
                updateNotification(notificationStatusConnected())
                // Persist connection timestamp
                persistConnectedSince(android.os.SystemClock.elapsedRealtime())

                // Suppress network events right after establish().
                suppressNetworkEventsUntilMs = android.os.SystemClock.elapsedRealtime() + 4_000L

                // Reset reconnect attempt on success
                reconnectAttempt = 0

                // Broadcast "connected" status
                broadcastStatus("connected")

                // Start tunnel
                val tunnelResult = NativeLib.startTunnel(nativeHandle, vpnInterface!!.fd)

                // Read structured disconnect reason before any cleanup
                disconnectReason = synchronized(nativeLock) {
                    if (nativeHandle != 0L) {
                        try { NativeLib.getDisconnectReason(nativeHandle) } catch (e: Exception) { null }
                    } else {
                        null
                    }
                }

                // The error text also becomes the reconnect trigger label in endTunnel when no
                // disconnect reason was read.
                if (tunnelResult != null) {
                    tunnelError = tunnelResult
                    android.util.Log.e(TAG, "Tunnel error: $tunnelError")
                } else {
                    android.util.Log.i(TAG, "Tunnel ended normally")
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Tunnel exception", e)
                tunnelError = e.message ?: getString(R.string.error_unknown)
            } finally {
                // The handler runs on this tunnel thread, so everything it calls runs off the main
                // thread, except for the reconnect it launches.
                endTunnel(disconnectReason, tunnelError)
            }
        }.apply { name = "vpn-tunnel" }
        tunnelThread!!.start()
    }

    /** Common cleanup and reconnect-scheduling after tunnel ends. */
    private fun endTunnel(disconnectReason: String?, tunnelError: String?) {
        // Cleared first, so callers that poll isRunning can go on once the native resources are
        // being released.
        isRunning = false
        currentHandle = 0L
        // The TUN is kept only when a reconnect will follow and the kill switch is on. It is
        // closed on an explicit stop and on an auth failure.
        val willReconnect = !stopping.get() && userWantsConnected && disconnectReason != "auth_failed"
        releaseResources(willReconnect && killSwitchEnabled())

        // disconnectAndStop and onDestroy do the rest of the teardown themselves.
        if (stopping.get()) return
        clearConnectedSince()

        // The user disconnected while this thread was winding down, so the whole service stops.
        if (!userWantsConnected) {
            vpnInterface?.close()
            vpnInterface = null
            stopNetworkMonitoring()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }

        // An auth failure from the native side is final, like handleUnauthorized: the intent is
        // cleared and the service stops.
        if (disconnectReason == "auth_failed") {
            userWantsConnected = false
            clearConnectionIntent()
            vpnInterface?.close()
            vpnInterface = null
            val error = tunnelError ?: getString(R.string.error_authentication_failed)
            broadcastStatus("error", error = error, disconnectReason = "auth_failed")
            stopNetworkMonitoring()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }

        // Schedule reconnect only if user still wants connected.
        // Network change events are handled separately via onNetworkChanged callback.
        broadcastStatus("connecting")
        // The trigger string comes from the first non-null of the native disconnect reason, the
        // tunnel error and a fixed label. It is used only for logging in the reconnect loop. It is
        // scheduled on the main thread, after a network callback that ended this tunnel has set up
        // its own reconnect, which it then leaves alone.
        serviceScope.launch {
            scheduleReconnect(trigger = disconnectReason ?: tunnelError ?: "tunnel_ended", immediate = true)
        }
    }

    /** Common cleanup and reconnect-scheduling after the VLESS tunnel ends. */
    private fun endVlessTunnel(tunnelError: String?) {
        isRunning = false
        currentHandle = 0L
        // Unlike endTunnel, the VLESS path releases the TUN whatever the kill-switch setting is.
        releaseResources(keepVpnInterface = false)

        // The same early return as endTunnel: an explicit stop finishes the teardown itself.
        if (stopping.get()) return
        clearConnectedSince()

        if (!userWantsConnected) {
            vpnInterface?.close()
            vpnInterface = null
            stopNetworkMonitoring()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }

        broadcastStatus("connecting")
        // There is no auth_failed check. Every VLESS end with the user still connected leads to a
        // reconnect.
        serviceScope.launch { scheduleReconnect(trigger = tunnelError ?: "vless_tunnel_ended", immediate = true) }
    }

    /** VLESS connection flow via local SOCKS5 proxy. */
    private fun connectVless(vlessConfigJson: String, fromReconnect: Boolean = false, preHandshakenHandle: Long = 0L, preHandshakenAssignedIp: String = "") {
        // The same guard as connect. A probed handle that cannot be used is destroyed so it does
        // not leak.
        if (isRunning) {
            android.util.Log.w(TAG, "Already running")
            if (preHandshakenHandle != 0L) runCatching { NativeLib.destroyClient(preHandshakenHandle) }
            return
        }

        // Suppress network events from TUN activation (same as connect()).
        suppressNetworkEventsUntilMs = android.os.SystemClock.elapsedRealtime() + 4_000L
        stopping.set(false)
        cleaned.set(false)

        startForeground(
            NOTIFICATION_ID,
            buildNotification(if (fromReconnect) notificationStatusReconnecting() else notificationStatusConnecting())
        )

        if (preHandshakenHandle != 0L) {
            nativeHandle = preHandshakenHandle
        } else {
            // VLESS clients are always created with both stealth options off.
            nativeHandle = NativeLib.createClient(
                stealthPadding = false,
                stealthDummyTraffic = false,
            )
            // Same handling as connect: backoff reconnect while the intent holds, otherwise an
            // error and a stop.
            if (nativeHandle == 0L) {
                android.util.Log.e(TAG, "Failed to create native client for VLESS")
                if (userWantsConnected) {
                    scheduleReconnect("vless_native_create_failed")
                } else {
                    broadcastStatus("error", error = getString(R.string.error_failed_to_create_native_client))
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
                return
            }
        }
        currentHandle = nativeHandle
        // Set before the thread starts, with the same meaning as in connect.
        isRunning = true

        broadcastStatus("connecting")

        tunnelThread = Thread {
            var tunnelError: String? = null
            try {
                // Phase 1: Start local SOCKS5 proxy
                val assignedIp: String
                if (preHandshakenAssignedIp.isNotEmpty()) {
                    android.util.Log.i(TAG, "Reusing probed VLESS handle, assignedIp=$preHandshakenAssignedIp")
                    assignedIp = preHandshakenAssignedIp
                } else {
                    android.util.Log.i(TAG, "VLESS Phase 1: starting SOCKS5 proxy")
                    // Blocks the tunnel thread. An err: reply or a null reply ends the thread
                    // through endVlessTunnel.
                    val handshakeResult = NativeLib.handshakeVless(nativeHandle, vlessConfigJson)
                        ?: "err:${getString(R.string.error_connection_failed)}"
                    if (handshakeResult.startsWith("err:")) {
                        tunnelError = handshakeResult.removePrefix("err:")
                        android.util.Log.e(TAG, "VLESS handshake error: $tunnelError")
                        return@Thread
                    }
                    // The same abort check as connect. A stop during the proxy start must not
                    // establish a TUN.
                    if (stopping.get() || !userWantsConnected) {
                        return@Thread
                    }
                    assignedIp = handshakeResult.removePrefix("ok:")
                }
                android.util.Log.i(TAG, "VLESS proxy ready, assigned IP: $assignedIp")

                // Phase 2: Build TUN interface
                val builder = Builder()
                    .setSession("${getString(R.string.app_name)} (VLESS)")
                    .addAddress(assignedIp, 24)
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("8.8.8.8")
                    .setMtu(1400)
                    .setBlocking(false)

                val bypassIps = SecureStorage.loadBypassRuIps(applicationContext)
                // Unlike the native path, no route leaves out a server address here. On API 33 and
                // later the full IPv4 route is added before applyBypassRoutes. On older versions
                // only applyBypassRoutes adds IPv4 routes. Without bypass, the full IPv4 route is
                // used.
                if (bypassIps && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    builder.addRoute("0.0.0.0", 0)
                    RuGeoRanges.applyBypassRoutes(builder, null)
                } else if (bypassIps) {
                    RuGeoRanges.applyBypassRoutes(builder, null)
                } else {
                    builder.addRoute("0.0.0.0", 0)
                }
                builder.addRoute("::", 0)
                // The same app list is excluded as for native tunnels.
                excludeBypassApps(builder)
                
                // Same order as connect: the new TUN is established first, then the old one is
                // closed.
                val oldInterface = vpnInterface
                vpnInterface = builder.establish()
                oldInterface?.close()

                // A null result is handled like a failed handshake: the error goes to
                // endVlessTunnel, which reconnects while the intent holds.
                if (vpnInterface == null) {
                    tunnelError = getString(R.string.error_failed_to_create_vpn_tunnel)
                    return@Thread
                }

                android.util.Log.i(TAG, "VLESS TUN created, fd=${vpnInterface!!.fd}")
                updateNotification(notificationStatusConnectedVless())
                persistConnectedSince(android.os.SystemClock.elapsedRealtime())
                // The grace window is renewed after establish(), as in connect.
                suppressNetworkEventsUntilMs = android.os.SystemClock.elapsedRealtime() + 4_000L
                reconnectAttempt = 0
                broadcastStatus("connected")

                // Phase 3: Start the tunnel
                val tunnelResult = NativeLib.startTunnelVless(nativeHandle, vpnInterface!!.fd)
                if (tunnelResult != null) {
                    tunnelError = tunnelResult
                    android.util.Log.e(TAG, "VLESS tunnel error: $tunnelError")
                } else {
                    android.util.Log.i(TAG, "VLESS tunnel ended normally")
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "VLESS tunnel exception", e)
                tunnelError = e.message ?: getString(R.string.error_unknown)
            } finally {
                endVlessTunnel(tunnelError)
            }
        }.apply { name = "vpn-vless-tunnel" }
        tunnelThread!!.start()
    }

    /** Explicit user/system disconnect path. Cancels reconnect state and stops the service. */
    private fun disconnectAndStop() {
        // Only the first caller goes on. Later calls, including ones from onDestroy after this,
        // return at once.
        if (!stopping.compareAndSet(false, true)) return

        // Mark user intent off and cancel all reconnect logic
        userWantsConnected = false
        // The persisted intent is cleared first, so an OS restart during teardown does not
        // reconnect.
        clearConnectionIntent()
        reconnectAttempt = 0
        reconnectJob?.cancel()
        reconnectJob = null
        smartReconnectJob?.cancel()
        smartReconnectJob = null
        probeExcludedServerIds.clear()
        desiredServerId = null
        desiredTransportMode = 0
        currentServer = ""
        currentSni = ""
        currentToken = ""
        currentVlessConfig = ""
        currentConnectionType = CONNECTION_TYPE_NATIVE
        currentIsWhitelist = false
        currentRealitySni = ""
        currentRealitySecret = ""
        lastNetworkType = NetworkMonitor.NetworkType.NONE
        stopNetworkMonitoring()
        clearConnectedSince()

        // Cleared before the signal, so any check of isRunning made during the join sees the
        // tunnel as gone.
        isRunning = false
        currentHandle = 0L

        // Signal native to break out of tunnel loop, then join the thread
        signalNativeDisconnect()
        // A thread cannot join itself. The join blocks the caller for up to 10 s while the native
        // loop stops.
        if (tunnelThread != null && tunnelThread !== Thread.currentThread()) {
            tunnelThread!!.join(10_000)
        }
        tunnelThread = null

        // Destroy native resources and close TUN interface
        releaseResources(keepVpnInterface = false)
        vpnInterface?.close()
        vpnInterface = null
        // disconnected is broadcast only on this explicit path. Tunnel ends report connecting or
        // error.
        broadcastStatus("disconnected")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Persist and expose the tunnel establishment timestamp. */
    private fun persistConnectedSince(elapsedMs: Long) {
        // The companion field serves readers in the same process. The preference copy, written
        // asynchronously, serves a process started fresh.
        connectedSinceElapsedMs = elapsedMs
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putLong(KEY_CONNECTED_SINCE_ELAPSED_MS, elapsedMs)
            .apply()
    }

    /**
     * Called whenever a tunnel ends, except on the early return for an explicit stop, where
     * disconnectAndStop clears the timestamp itself.
     */
    private fun clearConnectedSince() {
        connectedSinceElapsedMs = 0L
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .remove(KEY_CONNECTED_SINCE_ELAPSED_MS)
            .apply()
    }

    /**
     * Signals that the native tunnel should stop its internal loop.
     * Synchronized so destroyClient() can't free the handle between the check and the call.
     */
    private fun signalNativeDisconnect() {
        // NativeLib.disconnect only asks the native loop to stop. The blocked handshake or
        // startTunnel call then returns on its own thread.
        synchronized(nativeLock) {
            if (nativeHandle != 0L) {
                NativeLib.disconnect(nativeHandle)
            }
        }
    }

    private fun releaseResources(keepVpnInterface: Boolean = false) {
        // The first call per connection wins. connect and connectVless reset the flag, so each
        // tunnel is freed once.
        if (!cleaned.compareAndSet(false, true)) return
        // The handle is destroyed and zeroed under the lock, so a concurrent
        // signalNativeDisconnect or getDisconnectReason never sees a freed handle.
        synchronized(nativeLock) {
            if (nativeHandle != 0L) {
                NativeLib.destroyClient(nativeHandle)
                nativeHandle = 0L
            }
        }
        // With keepVpnInterface set, the TUN stays open for the next establish() to replace.
        if (!keepVpnInterface) {
            vpnInterface?.close()
            vpnInterface = null
        }
    }

    /**
     * Called when the service is stopped or killed. The persisted intent is left in place so that
     * a sticky restart can resume.
     */
    override fun onDestroy() {
        // Cancel all reconnect logic and network monitoring
        reconnectJob?.cancel()
        smartReconnectJob?.cancel()
        stopNetworkMonitoring()
        // Cancelling the scope also stops queued reconnects from the end handlers and the
        // background handle cleanup in probeHandshake.
        serviceScope.cancel()

        // If service is destroyed without a prior disconnectAndStop() call,
        // ensure native resources are disconnected but do NOT flip
        // userWantsConnected — the persisted intent lets a restart reconnect.
        if (!stopping.get()) {
            stopping.set(true)
            signalNativeDisconnect()
        }

        // A shorter 2 s join than disconnectAndStop, because onDestroy runs on the main thread.
        if (tunnelThread != null && tunnelThread !== Thread.currentThread()) {
            tunnelThread!!.join(2000)
        }
        tunnelThread = null
        isRunning = false
        currentHandle = 0L
        releaseResources(keepVpnInterface = false)
        vpnInterface?.close()
        vpnInterface = null
        // The timestamp is cleared even though the intent survives. A restored tunnel records a
        // new timestamp once it is up.
        clearConnectedSince()
        super.onDestroy()
    }

    // ===== Android Notification =====

    private fun notificationStatusConnecting(): String =
        getString(R.string.notification_status_connecting)

    private fun notificationStatusReconnecting(): String =
        getString(R.string.notification_status_reconnecting)

    /**
     * The format string gets both the current attempt and the limit of 5.
     */
    private fun notificationStatusReconnectingAttempt(attempt: Int): String =
        getString(R.string.notification_status_reconnecting_attempt, attempt, maxReconnectAttempts)

    private fun notificationStatusConnected(): String =
        getString(R.string.notification_status_connected)

    private fun notificationStatusConnectedVless(): String =
        getString(R.string.notification_status_connected_vless)

    private fun notificationStatusWaitingForNetwork(): String =
        getString(R.string.notification_status_waiting_for_network)

    private fun notificationStatusConnectionIssues(): String =
        getString(R.string.notification_status_connection_issues)

    private fun notificationStatusCheckingConnection(): String =
        getString(R.string.notification_status_checking_connection)

    private fun notificationStatusSwitchingProtected(): String =
        getString(R.string.notification_status_switching_protected)

    private fun notificationStatusSwitchingStandard(): String =
        getString(R.string.notification_status_switching_standard)

    /**
     * Low importance keeps the ongoing notification silent.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = getString(R.string.notification_channel_description) }
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(channel)
    }

    /**
     * Request code 0 and the same intent give the same PendingIntent on every rebuild.
     * FLAG_IMMUTABLE is needed on Android 12 and later.
     */
    private fun buildNotification(status: String): Notification {
        val intent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(intent)
            .setOngoing(true)
            .build()
    }

    /**
     * Reposting with the same ID replaces the foreground notification in place instead of adding a
     * second one.
     */
    private fun updateNotification(status: String) {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.notify(NOTIFICATION_ID, buildNotification(status))
    }

    // ===== Per-Connection UID Resolution (API 29+) =====

    /**
     * Resolves the UID that owns a connection.
     *
     * @param protocol IP protocol number
     * @param srcAddr  Packed source IPv4 address
     * @param srcPort  Source port
     * @param dstAddr  Packed destination IPv4 address
     * @param dstPort  Destination port
     * @return UID owning the connection, or -1 if unknown
     */
    fun resolveConnectionUid(protocol: Int, srcAddr: Int, srcPort: Int, dstAddr: Int, dstPort: Int): Int {
        // ConnectivityManager.getConnectionOwnerUid exists only from API 29, so older devices
        // always get -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1

        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val src = InetSocketAddress(intToInetAddress(srcAddr), srcPort)
            val dst = InetSocketAddress(intToInetAddress(dstAddr), dstPort)
            // The lookup can throw, for example when the caller is not allowed to query connection
            // owners. Any exception becomes -1.
            cm.getConnectionOwnerUid(protocol, src, dst)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "resolveConnectionUid failed: ${e.message}")
            -1
        }
    }

    private fun intToInetAddress(ip: Int): java.net.InetAddress {
        val bytes = byteArrayOf(
            ((ip ushr 24) and 0xFF).toByte(),
            ((ip ushr 16) and 0xFF).toByte(),
            ((ip ushr 8) and 0xFF).toByte(),
            (ip and 0xFF).toByte()
        )
        return java.net.InetAddress.getByAddress(bytes)
    }

    // ===== VPN Configuration =====

    /** Add VPN routes, excluding server IP to prevent routing loop. */
    private fun addVpnRoutes(builder: VpnService.Builder, serverIp: String) {
        // Calculate 32 IPv4 CIDR routes covering the entire 0.0.0.0/0
        // space except the server IP address, so that traffic to the server
        // bypasses the VPN and reaches the real network (preventing routing loop).
        
        val routes = computeRoutesExcluding(serverIp)
        // An empty list means the server string is not a dotted IPv4 address, for example a
        // hostname. The full default route is used and the server is not left out.
        if (routes.isEmpty()) {
            android.util.Log.w(TAG, "Failed to parse server IP '$serverIp', falling back to 0.0.0.0/0")
            builder.addRoute("0.0.0.0", 0)
            return
        }
        
        for ((addr, prefix) in routes) {
            builder.addRoute(addr, prefix)
        }
        android.util.Log.i(TAG, "Added ${routes.size} routes excluding server $serverIp")
    }

    private fun computeRoutesExcluding(serverIp: String): List<Pair<String, Int>> {
        // Only a four-part dotted string is accepted. IPv6 addresses and hostnames give an empty
        // list.
        val parts = serverIp.split(".")
        if (parts.size != 4) return emptyList()
        
        // Each octet is masked to 8 bits, so an octet above 255 is not rejected but reduced. A
        // part that is not a number throws and gives an empty list.
        val ipLong = try {
            (parts[0].toLong() and 0xFF shl 24) or
            (parts[1].toLong() and 0xFF shl 16) or
            (parts[2].toLong() and 0xFF shl 8) or
            (parts[3].toLong() and 0xFF)
        } catch (e: Exception) {
            return emptyList()
        }
        
        val routes = mutableListOf<Pair<String, Int>>()
        // Holds the leading bits of the server address found so far. Each step adds one more bit.
        var currentPrefix = 0L
        
        // Bit 31 down to 0
        for (bit in 31 downTo 0) {
            val mask = 1L shl bit
            val ipBit = ipLong and mask
            
            // Walk down the path to the server IP's exact /32 address,
            // adding the sibling block at each level. This yields exactly 32
            // route blocks that cover the entire space minus the server IP.
            if (ipBit != 0L) {
                // Server bit is 1, so route the sibling 0-branch
                val routeAddr = currentPrefix
                // The prefix length is 32 minus the bit index. Bit 31 gives /1 and bit 0 gives
                // /32.
                routes.add(longToIp(routeAddr) to (31 - bit + 1))
            } else {
                // Server bit is 0, so route the sibling 1-branch
                val routeAddr = currentPrefix or mask
                routes.add(longToIp(routeAddr) to (31 - bit + 1))
            }
            
            // Advance down the server-holding path
            currentPrefix = currentPrefix or ipBit
        }
        
        // The list always has 32 entries. Together they cover every IPv4 address except the
        // server's own.
        return routes
    }

    private fun longToIp(ip: Long): String {
        // Formats the low 32 bits as four dotted octets, the reverse of the parsing in
        // computeRoutesExcluding.
        return "${(ip shr 24) and 0xFF}.${(ip shr 16) and 0xFF}.${(ip shr 8) and 0xFF}.${ip and 0xFF}"
    }

    // ===== App Exclusion =====

    /**
     * Exclude the apps in [BYPASS_PACKAGES] from the VPN tunnel.
     * Packages not currently installed are skipped silently.
     */
    private fun excludeBypassApps(builder: Builder) {
        // Each package is checked first because addDisallowedApplication throws for a package that
        // is not installed.
        var count = 0
        for (packageName in BYPASS_PACKAGES) {
            try {
                // Throws NameNotFoundException when the package is missing or not visible to this
                // app, and the loop skips it.
                packageManager.getPackageInfo(packageName, 0)
                builder.addDisallowedApplication(packageName)
                count++
            } catch (e: PackageManager.NameNotFoundException) {
                // App not installed on this device, skip
            }
        }
        // The count includes only installed packages that were really excluded.
        if (count > 0) {
            android.util.Log.i(TAG, "Excluded $count apps from VPN tunnel")
        }
    }

    // ===== Status Broadcasting =====

    /**
     * Broadcast connection status change within the app.
     * Includes the epoch counter received with the connect request.
     */
    private fun broadcastStatus(status: String, error: String? = null, disconnectReason: String? = null) {
        // setPackage limits delivery to this app's own receivers.
        val intent = Intent("com.valtavo.app.VPN_STATUS").apply {
            setPackage(packageName)
            putExtra("status", status)
            putExtra("epoch", currentEpoch)
            // The connect time is sent only when it is positive, so a missing extra means the
            // tunnel is not connected.
            if (connectedSinceElapsedMs > 0) {
                putExtra("connected_since_elapsed_ms", connectedSinceElapsedMs)
            }
            // The server id is sent only with a connected status. A null id, meaning the API
            // chose, sends nothing.
            if (status == "connected" && desiredServerId != null) {
                putExtra("connected_server_id", desiredServerId)
            }
            error?.let { putExtra("error", it) }
            disconnectReason?.let { putExtra("disconnect_reason", it) }
        }
        sendBroadcast(intent)
    }
}
