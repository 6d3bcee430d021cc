package com.valtavo.app.ui

import androidx.compose.runtime.Composable
import com.valtavo.app.AppViewModel

@Composable
fun HomeScreen(vm: AppViewModel, onConnect: () -> Unit, onOpenServers: () -> Unit) {
}
