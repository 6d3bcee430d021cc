package com.valtavo.app.ui

import android.util.Log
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

/**
 * Runs [open], which ends in UriHandler.openUri. Compose's Android handler throws
 * IllegalArgumentException when no app can show the link; that is logged instead of ending the
 * app. Being inline, it also wraps suspend calls made inside a coroutine.
 */
internal inline fun openUriSafely(open: () -> Unit) {
    try {
        open()
    } catch (e: IllegalArgumentException) {
        Log.w("AccountLinks", "No app could open the link", e)
    }
}
