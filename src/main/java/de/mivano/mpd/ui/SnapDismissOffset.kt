/*
 * Moves a dismiss offset straight to the given value with no animation.
 */
package de.mivano.mpd.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Snap dismiss offset helper method.
 */
internal suspend fun snapDismissOffset(
    dismissOffset: Animatable<Float, AnimationVector1D>,
    dy: Float,
) {
    // snapTo cancels any animation running on the Animatable, such as the spring back to zero.
    dismissOffset.snapTo(dy)
}
