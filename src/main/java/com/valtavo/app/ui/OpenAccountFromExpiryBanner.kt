/*
 * Opens the account page with the login-token path from the API, or the plain account path if that
 * call throws.
 */
package com.valtavo.app.ui

import com.valtavo.app.AppViewModel

private suspend fun openAccountFromExpiryBanner(vm: AppViewModel, uriHandler: androidx.compose.ui.platform.UriHandler) {
    val url = try {
        val tok = vm.api.getAccountLoginToken()
        "https://vpn-service.example${tok.url}"
    } catch (_: Exception) {
        "https://vpn-service.example/account"
    }
    uriHandler.openUri(url)
}
