package com.valtavo.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Monitors physical (non-VPN) network availability and reports network
 * switches (e.g. WiFi <-> cellular) and loss of connectivity.
 *
 * Uses a tracking set of all non-VPN networks so that when one network is
 * lost but another remains, onNetworkLost does not fire.
 *
 * Rapid network events are debounced: onNetworkAvailable/onNetworkChanged
 * are delivered on the main thread after a 500ms delay, and a newer event
 * cancels a pending one.
 *
 *   isNetworkAvailable: true only when at least one tracked network has
 *     NET_CAPABILITY_VALIDATED.
 *
 * Callbacks:
 *   onNetworkAvailable        -> first network object appeared while none was tracked (debounced)
 *   onNetworkChanged          -> primary network switched or validation flipped (debounced)
 *   onNetworkLost             -> last physical network gone (posted to main thread)
 *   onValidationChanged(bool) -> overall validation state flipped
 *                                 (true = became usable, false = lost usability)
 *   onTypeChanged(type)       -> current network type changed
 */
class NetworkMonitor(context: Context) {

    companion object {
        const val TAG = "NetworkMonitor"
        /** Debounce delay for rapid network events (ms). */
        private const val DEBOUNCE_MS = 500L
    }

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The handler is bound to the main looper, so debounced callbacks and onNetworkLost always run
     * on the main thread. The network callback is delivered on it too, so onTypeChanged and
     * onValidationChanged run there directly, never beside a stop() on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** All non-VPN network IDs currently available (connected + capabilities confirmed). */
    private val availableNetworks = mutableSetOf<String>()

    /** Per-network flag: true if this network has TRANSPORT_WIFI or TRANSPORT_ETHERNET. */
    private val networkPreferredTransport = mutableMapOf<String, Boolean>()

    /**
     * Per-network flag: true if this network has NET_CAPABILITY_VALIDATED,
     * i.e. the OS confirmed internet connectivity on it.
     */
    private val networkValidated = mutableMapOf<String, Boolean>()
    /** Per-network type as classified from its transports. */
    private val networkTypes = mutableMapOf<String, NetworkType>()

    /** The primary network ID whose type is reported as currentNetworkType. */
    private var lastNetworkId: String? = null

    var onNetworkAvailable: (() -> Unit)? = null
    var onNetworkChanged: (() -> Unit)? = null
    var onNetworkLost: (() -> Unit)? = null

    /** True only when at least one validated network is currently available. */
    @Volatile
    var isNetworkAvailable: Boolean = true
        /**
         * This starts as true before start(), so callers reading it early are not told the network
         * is down.
         */
        private set

    @Volatile
    var hasNetworkObject: Boolean = true
        private set

    /**
     * Fired when the overall "internet usable" state flips from false to true
     * or from true to false.
     */
    var onValidationChanged: ((Boolean) -> Unit)? = null

    /**
     * Fired whenever the current network type changes (WiFi->cellular,
     * cellular->WiFi, or either->NONE on total connectivity loss).
     */
    var onTypeChanged: ((NetworkType) -> Unit)? = null

    /** Device-level network type. Ethernet is reported as WIFI. */
    enum class NetworkType { NONE, WIFI, CELLULAR, OTHER }

    var currentNetworkType: NetworkType = NetworkType.NONE
        private set

    private var callback: ConnectivityManager.NetworkCallback? = null

    /** Pending debounced callback (cancelled if a newer event arrives). */
    private var debounceRunnable: Runnable? = null

    fun start() {
        availableNetworks.clear()
        networkPreferredTransport.clear()
        networkValidated.clear()
        networkTypes.clear()
        // Seed from currently-connected networks so hasNetworkObject/isNetworkAvailable
        // reflect reality immediately, instead of waiting for the first onAvailable().
        // Only count networks that have NET_CAPABILITY_INTERNET + NOT_VPN (same filter
        // as our callback) so the seed matches what will arrive from onAvailable().
        for (net in connectivityManager.allNetworks) {
            val caps = connectivityManager.getNetworkCapabilities(net) ?: continue
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                // Network.toString() is the key in every map. Seeding and the callbacks must use
                // the same form so that onAvailable's duplicate check matches.
                val id = net.toString()
                availableNetworks.add(id)
                // This is the same preferred-transport test used in onAvailable and
                // onCapabilitiesChanged. The seeded state has to agree with it, or the first
                // capability update would look like a transport change.
                val isPref = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                             caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                networkPreferredTransport[id] = isPref
                networkValidated[id] = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                networkTypes[id] = classify(caps)
                // Any WiFi or Ethernet network overrides the current choice, so with several
                // preferred networks the last one in allNetworks wins. A non-preferred network is
                // used only while nothing has been chosen yet.
                if (isPref) { lastNetworkId = id }
                else if (lastNetworkId == null) lastNetworkId = id  // fallback if no preferred
            }
        }
        hasNetworkObject = availableNetworks.isNotEmpty()
        // Same condition as in onAvailable/onLost/onCapabilitiesChanged.
        isNetworkAvailable = availableNetworks.any { networkValidated[it] == true }
        currentNetworkType = lastNetworkId?.let { networkTypes[it] } ?: NetworkType.NONE

        callback = object : ConnectivityManager.NetworkCallback() {

            override fun onAvailable(network: Network) {
                val netId = network.toString()
                // A network seeded in start() comes back through onAvailable after registration.
                // Ignoring any ID already tracked keeps the seeded state and avoids firing
                // onNetworkAvailable or onNetworkChanged a second time for the same network.
                if (!availableNetworks.add(netId)) return  // duplicate

                Log.i(TAG, "Network available: $network (total: ${availableNetworks.size})")
                val caps = connectivityManager.getNetworkCapabilities(network)
                val isNewPreferred = caps != null &&
                    (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                     caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                networkPreferredTransport[netId] = isNewPreferred
                // Unknown capabilities count as not validated.
                networkValidated[netId] = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false
                networkTypes[netId] = if (caps != null) classify(caps) else NetworkType.OTHER

                // Read before hasNetworkObject is set to true, so this branch can tell "first
                // network after none" apart from "another network joined".
                val wasAvailable = hasNetworkObject
                hasNetworkObject = true
                val nowValidated = availableNetworks.any { networkValidated[it] == true }
                // Compared before isNetworkAvailable is overwritten. Reading it after the
                // assignment would always give false.
                val validationFlipped = nowValidated != isNetworkAvailable
                isNetworkAvailable = nowValidated

                // Branch order matters. A network arriving while none is tracked always becomes
                // primary. After that, a new network becomes primary only if it is WiFi or
                // Ethernet. A cellular network joining a WiFi one leaves lastNetworkId unchanged.
                if (!wasAvailable) {
                    // First network after having none: make it primary and
                    // report its type.
                    lastNetworkId = netId
                    updateCurrentTypeAndNotify()
                    scheduleDebounced { onNetworkAvailable?.invoke() }
                } else if (isNewPreferred) {
                    lastNetworkId = netId
                    updateCurrentTypeAndNotify()
                    scheduleDebounced { onNetworkChanged?.invoke() }
                }
                if (validationFlipped) {
                    // Whichever branch ran, a new network that flips the overall
                    // validation state reports it.
                    onValidationChanged?.invoke(nowValidated)
                }
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                val netId = network.toString()
                // Updates for untracked networks are ignored. Only onAvailable or the seeding in
                // start() begins tracking a network.
                if (netId in availableNetworks) {
                    // An early return leaves the stored flags as they were, so the network stays
                    // tracked with its last known state until onLost.
                    if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                        !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                        // Network lacks internet/NOT_VPN — ignore this update.
                        return
                    }
                    val isNowPreferred = networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    // This is nullable. Because a tracked ID always has an entry, null appears
                    // only if the maps fall out of sync. In that case null != Boolean treats the
                    // update as a transport change.
                    val wasPreferred = networkPreferredTransport[netId]
                    if (wasPreferred != isNowPreferred) {
                        // Same network ID but preferred transport state changed.
                        // Update tracking, log for diagnostics, notify if preferred changed.
                        networkPreferredTransport[netId] = isNowPreferred
                        networkTypes[netId] = classify(networkCapabilities)
                        Log.i(TAG, "Network transport changed: $network (preferred=$isNowPreferred)")
                        if (isNowPreferred) {
                            lastNetworkId = netId
                            updateCurrentTypeAndNotify()
                            scheduleDebounced { onNetworkChanged?.invoke() }
                        } else if (netId == lastNetworkId && availableNetworks.isNotEmpty()) {
                            // Falls back to the first element of the tracked set, which is the
                            // earliest-inserted network still tracked (mutableSetOf keeps
                            // insertion order).
                            lastNetworkId = availableNetworks.first()
                            updateCurrentTypeAndNotify()
                            scheduleDebounced { onNetworkChanged?.invoke() }
                        }
                    } else {
                        // Update type even when preferred state was unchanged.
                        networkTypes[netId] = classify(networkCapabilities)
                        if (netId == lastNetworkId) {
                            updateCurrentTypeAndNotify()
                        }
                        // Validated state changed (same transport): recompute the
                        // overall state and notify only when it flips.
                        val nowValidated = networkCapabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        val wasValidated = networkValidated[netId]
                        // Only a real change of this network's VALIDATED bit is processed.
                        // Repeated capability updates with the same bit fire nothing.
                        if (wasValidated != nowValidated) {
                            networkValidated[netId] = nowValidated
                            val nowAvail = availableNetworks.any { networkValidated[it] == true }
                            // Listeners hear about a per-network validation change only when it
                            // flips the aggregate. Example: WiFi is validated and cellular loses
                            // validation, so nowAvail stays true and nothing fires.
                            val flipped = nowAvail != isNetworkAvailable
                            if (!nowValidated) {
                                // This network lost validation.
                                Log.i(TAG, "Network lost validation: $network")
                                isNetworkAvailable = nowAvail
                                if (flipped) {
                                    onValidationChanged?.invoke(nowAvail)
                                    scheduleDebounced { onNetworkChanged?.invoke() }
                                }
                            } else {
                                // Internet became usable.
                                Log.i(TAG, "Network validated: $network")
                                isNetworkAvailable = nowAvail
                                if (flipped) {
                                    // Only fire when the overall internet
                                    // state flips (same gate as onLost).
                                    onValidationChanged?.invoke(nowAvail)
                                    scheduleDebounced { onNetworkChanged?.invoke() }
                                }
                            }
                        }
                    }
                }
            }

            override fun onLost(network: Network) {
                val netId = network.toString()
                // Networks never added, whether filtered out or already removed, produce no
                // callbacks. This keeps onLost idempotent.
                if (!availableNetworks.remove(netId)) return  // was not tracked

                networkPreferredTransport.remove(netId)
                networkValidated.remove(netId)
                networkTypes.remove(netId)
                Log.i(TAG, "Network lost: $network (remaining: ${availableNetworks.size})")

                val nowValidated = availableNetworks.any { networkValidated[it] == true }
                val validationFlipped = nowValidated != isNetworkAvailable
                isNetworkAvailable = nowValidated

                if (availableNetworks.isEmpty()) {
                    // Last physical network lost
                    hasNetworkObject = false
                    lastNetworkId = null
                    currentNetworkType = NetworkType.NONE
                    // A pending debounced onNetworkAvailable or onNetworkChanged is cancelled
                    // first, so it cannot run after the loss has been reported.
                    cancelDebounce()
                    onTypeChanged?.invoke(NetworkType.NONE)
                    // Posted without the debounce delay. Because the Runnable goes to the same
                    // main-thread queue, it runs before any debounced callback scheduled by a
                    // later onAvailable.
                    handler.post { onNetworkLost?.invoke() }
                } else if (netId == lastNetworkId) {
                    // Lost the primary network; switch to another
                    lastNetworkId = availableNetworks.first()
                    updateCurrentTypeAndNotify()
                    scheduleDebounced { onNetworkChanged?.invoke() }
                }
                if (validationFlipped) {
                    // Whichever network was lost, the internet state just flipped.
                    onValidationChanged?.invoke(nowValidated)
                }
            }
        }

        // NET_CAPABILITY_NOT_VPN distinguishes physical networks from VPN ones;
        // NET_CAPABILITY_INTERNET is required. VALIDATED is not required here,
        // it is tracked per network instead.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        connectivityManager.registerNetworkCallback(request, callback!!, handler)
        // Fired once unconditionally, so a listener gets the seeded type as a baseline even though
        // updateCurrentTypeAndNotify reports only changes.
        onTypeChanged?.invoke(currentNetworkType)
        Log.i(TAG, "Started monitoring physical networks, validated=$isNetworkAvailable, has_object=$hasNetworkObject, type=$currentNetworkType, count=${availableNetworks.size}")
    }

    fun stop() {
        // unregisterNetworkCallback throws if the callback is not registered. Swallowing that
        // makes repeated stop() calls harmless.
        try {
            callback?.let { connectivityManager.unregisterNetworkCallback(it) }
        } catch (_: Exception) {
        }
        callback = null
        // isNetworkAvailable, hasNetworkObject and currentNetworkType keep their last values after
        // stop(). start() recomputes them from the seed.
        availableNetworks.clear()
        networkPreferredTransport.clear()
        networkValidated.clear()
        networkTypes.clear()
        lastNetworkId = null
        cancelDebounce()
        Log.i(TAG, "Stopped monitoring")
    }

    /**
     * The check order decides the result for multi-transport networks: WiFi is checked first, then
     * Ethernet, then cellular. A network with both WiFi and cellular transports classifies as
     * WIFI.
     */
    private fun classify(caps: NetworkCapabilities): NetworkType = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.WIFI
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
        else -> NetworkType.OTHER
    }

    private fun updateCurrentTypeAndNotify() {
        // A primary ID with no type entry reads as NONE. Example: lastNetworkId = null gives NONE,
        // and the listener hears it only if the type was not already NONE.
        val newType = lastNetworkId?.let { networkTypes[it] } ?: NetworkType.NONE
        if (newType != currentNetworkType) {
            currentNetworkType = newType
            onTypeChanged?.invoke(newType)
        }
    }

    /**
     * Schedule a callback to be delivered on the main thread after a short
     * debounce delay. If another network event arrives before the delay
     * expires, the previous callback is cancelled.
     */
    private fun scheduleDebounced(action: () -> Unit) {
        // Cancelling first means only the most recent action survives. An onNetworkAvailable
        // scheduled 200ms before an onNetworkChanged is dropped.
        cancelDebounce()
        // A fresh Runnable per call gives removeCallbacks an exact instance to cancel, without
        // touching other work posted to the shared main-looper handler.
        debounceRunnable = Runnable { action() }
        handler.postDelayed(debounceRunnable!!, DEBOUNCE_MS)
    }

    private fun cancelDebounce() {
        debounceRunnable?.let { handler.removeCallbacks(it) }
        debounceRunnable = null
    }
}
