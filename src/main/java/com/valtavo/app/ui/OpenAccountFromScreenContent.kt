/*
 * Fetches a login token and opens its URL path on the service host; any exception falls back to
 * the account page.
 */
package com.valtavo.app.ui

import com.valtavo.app.AppViewModel

private suspend fun openAccountFromScreenContent(vm: AppViewModel, uriHandler: androidx.compose.ui.platform.UriHandler) {
    val url = try {
        val token = vm.api.getAccountLoginToken()
        "https://vpn-service.example${token.url}"
    } catch (_: Exception) {
        "https://vpn-service.example/account"
    }
    uriHandler.openUri(url)
}
