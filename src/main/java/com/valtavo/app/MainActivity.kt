/*
 * Hosts the Compose UI by rendering AppRoot inside VpnTheme, with edge-to-edge drawing turned on
 * before the content is set.
 */
package com.valtavo.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.valtavo.app.ui.VpnTheme

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Wrapping happens here so that resources the activity loads later come from the context
        // that AppLanguage.wrap returns.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { VpnTheme { AppRoot() } }
    }
}
