package com.valtavo.app.ui

import androidx.compose.runtime.Composable
import com.valtavo.app.AppViewModel

@Composable
fun AccountScreen(vm: AppViewModel) {
}
