package com.valtavo.app.ui

import androidx.compose.ui.platform.UriHandler
import com.valtavo.app.AppViewModel

internal suspend fun openAccountPage(vm: AppViewModel, uriHandler: UriHandler) {
    // Falls back to the plain account page when the login token can't be fetched
    val url = try {
        // Any exception here, including network failures, selects the fallback URL.
        val loginToken = vm.api.getAccountLoginToken()
        "https://portal.example${loginToken.url}"
    } catch (e: Exception) {
        "https://portal.example/account"
    }
    // Runs outside the try, so an openUri failure reaches the caller.
    uriHandler.openUri(url)
}
