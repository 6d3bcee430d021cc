package com.valtavo.app

import android.app.Application
import android.content.Context

// Applies the user-selected app language to the base context.
class VpnApplication : Application() {
    override fun attachBaseContext(base: Context) {
        // Wrapping here makes resources created from this context use the chosen locale from the
        // start.
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        // Re-apply the saved language on startup.
        val saved = SecureStorage.loadLanguage(this)
        if (saved != null) AppLanguage.applyRuntimeLocale(this, saved)
    }
}
