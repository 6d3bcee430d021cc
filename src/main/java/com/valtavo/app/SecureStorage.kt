/*
 * Keeps the app's device token, API endpoints, device identifier and user settings as key-value
 * pairs in one private SharedPreferences file. Every accessor reaches that file through prefs().
 * Each setting has a load/save pair tied to its own key constant. Loads supply a default when the
 * key is absent, so only the token and language can come back null. Writes use apply(), which
 * updates the in-memory copy at once and saves to disk in the background, so a load right after a
 * save already sees the new value.
 */
package com.valtavo.app

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

object SecureStorage {
    /**
     * Every accessor shares this file name, so changing it would leave all previously saved values
     * unreachable.
     */
    private const val PREFS = "vpn_secure"
    /**
     * Renaming any of these key strings makes the old stored value invisible, and its load then
     * returns the default.
     */
    private const val KEY_TOKEN = "device_token"
    private const val KEY_API_URL = "api_base_url"
    private const val KEY_FALLBACK_API_URL = "fallback_api_url"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_AUTO_RECONNECT = "auto_reconnect"
    private const val KEY_TRANSPORT_MODE = "transport_mode"
    private const val KEY_KILL_SWITCH = "kill_switch"
    private const val KEY_STEALTH_CONSTANT_PADDING = "stealth_constant_padding"
    private const val KEY_STEALTH_DUMMY_TRAFFIC = "stealth_dummy_traffic"
    private const val KEY_BYPASS_RU_IPS = "bypass_ru_ips"
    private const val KEY_LANGUAGE = "app_language"
    private const val KEY_PRIVACY_ACCEPTED = "privacy_accepted"
    private const val KEY_DISMISSED_MESSAGES = "dismissed_messages"
    private const val KEY_FAVOURITE_SERVERS = "favourite_servers"

    // Token
    fun saveDeviceToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    fun loadDeviceToken(context: Context): String? {
        return prefs(context).getString(KEY_TOKEN, null)
    }

    fun deleteDeviceToken(context: Context) {
        prefs(context).edit().remove(KEY_TOKEN).apply()
    }

    fun hasToken(context: Context): Boolean {
        // Only a missing key counts as no token, so a stored empty string still returns true.
        return loadDeviceToken(context) != null
    }

    // API URL
    fun saveApiUrl(context: Context, url: String) {
        prefs(context).edit().putString(KEY_API_URL, url).apply()
    }

    fun loadApiUrl(context: Context): String {
        // The repeated default turns the platform's nullable return into the non-null String this
        // function promises.
        return prefs(context).getString(KEY_API_URL, "https://api.service-backend.example")
            ?: "https://api.service-backend.example"
    }

    // Fallback API URL, tried when the primary endpoint is unreachable
    fun saveFallbackApiUrl(context: Context, url: String) {
        prefs(context).edit().putString(KEY_FALLBACK_API_URL, url).apply()
    }

    fun loadFallbackApiUrl(context: Context): String {
        // Same pattern as loadApiUrl: the default is returned until saveFallbackApiUrl stores
        // something.
        return prefs(context).getString(KEY_FALLBACK_API_URL, "https://203.0.113.10:8443")
            ?: "https://203.0.113.10:8443"
    }

    // Device ID: stored value, else ANDROID_ID, else a random UUID
    fun getDeviceId(context: Context): String {
        val p = prefs(context)
        var id = p.getString(KEY_DEVICE_ID, null)
        // A blank stored value counts as missing, so it is replaced rather than returned.
        if (id.isNullOrBlank()) {
            id = try {
                // If reading the system setting throws or gives null, a random UUID is used
                // instead; an empty string from the system is stored as is, and the next call
                // retries because it is blank.
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) { null }
                ?: UUID.randomUUID().toString()
            // Saving the chosen id keeps it the same on later calls without asking the system
            // again.
            p.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    // Auto-reconnect
    fun loadAutoReconnect(context: Context): Boolean {
        // Auto-reconnect stays on until the user turns it off.
        return prefs(context).getBoolean(KEY_AUTO_RECONNECT, true)
    }

    fun saveAutoReconnect(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_RECONNECT, value).apply()
    }

    // Transport mode
    fun loadTransportMode(context: Context): Int {
        // The mode is stored as a bare integer with no range check, so callers must handle any
        // value that was saved, and 0 when nothing was.
        return prefs(context).getInt(KEY_TRANSPORT_MODE, 0)
    }

    fun saveTransportMode(context: Context, mode: Int) {
        prefs(context).edit().putInt(KEY_TRANSPORT_MODE, mode).apply()
    }

    // Kill switch — default ON
    fun loadKillSwitch(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_KILL_SWITCH, true)
    }

    fun saveKillSwitch(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_KILL_SWITCH, value).apply()
    }

    // Stealth mode — constant padding and dummy traffic (default OFF)
    fun loadStealthConstantPadding(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_STEALTH_CONSTANT_PADDING, false)
    }

    fun saveStealthConstantPadding(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_STEALTH_CONSTANT_PADDING, value).apply()
    }

    fun loadStealthDummyTraffic(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_STEALTH_DUMMY_TRAFFIC, false)
    }

    fun saveStealthDummyTraffic(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_STEALTH_DUMMY_TRAFFIC, value).apply()
    }

    // Bypass RU IPs — default OFF
    fun loadBypassRuIps(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_BYPASS_RU_IPS, false)
    }

    fun saveBypassRuIps(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_BYPASS_RU_IPS, value).apply()
    }

    // App language — null when unset or blank
    fun loadLanguage(context: Context): String? {
        val stored = prefs(context).getString(KEY_LANGUAGE, null)
        // Saving an empty or blank string through saveLanguage reads back as null, which in effect
        // clears the choice.
        return if (stored.isNullOrBlank()) null else stored
    }

    fun saveLanguage(context: Context, value: String) {
        prefs(context).edit().putString(KEY_LANGUAGE, value).apply()
    }

    // Privacy acceptance
    fun isPrivacyAccepted(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_PRIVACY_ACCEPTED, false)
    }

    fun acceptPrivacy(context: Context) {
        // Only true is ever written, and nothing here resets it.
        prefs(context).edit().putBoolean(KEY_PRIVACY_ACCEPTED, true).apply()
    }

    // Dismissed message ids
    fun loadDismissedMessages(context: Context): Set<String> {
        // The returned set should not be changed in place; copy it, change the copy and pass that
        // to saveDismissedMessages.
        return prefs(context).getStringSet(KEY_DISMISSED_MESSAGES, emptySet()) ?: emptySet()
    }

    fun saveDismissedMessages(context: Context, ids: Set<String>) {
        // The given set replaces the stored one completely, so adding one id means loading,
        // copying with the id added, then saving.
        prefs(context).edit().putStringSet(KEY_DISMISSED_MESSAGES, ids).apply()
    }

    // Favourite server ids
    fun loadFavouriteServers(context: Context): Set<String> {
        // Falls back to an empty set when nothing is saved, like loadDismissedMessages.
        return prefs(context).getStringSet(KEY_FAVOURITE_SERVERS, emptySet()) ?: emptySet()
    }

    fun saveFavouriteServers(context: Context, ids: Set<String>) {
        // Replaces the whole stored set, so callers must merge with the current set first.
        prefs(context).edit().putStringSet(KEY_FAVOURITE_SERVERS, ids).apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        // The framework returns the same instance for the same name within a process, so calling
        // this on every access does not reopen the file.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
