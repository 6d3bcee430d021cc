/*
 * Drives a caller-owned rotation Animatable in an endless linear spin, suspending until its
 * coroutine is cancelled.
 */
package com.valtavo.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween

internal suspend fun animateConnectingArc(rotation: Animatable<Float, AnimationVector1D>) {
    // Each 1400 ms cycle runs linearly from the value held at call time up to 360, then restarts
    // there.
    rotation.animateTo(
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(1400, easing = LinearEasing), repeatMode = RepeatMode.Restart)
    )
}
