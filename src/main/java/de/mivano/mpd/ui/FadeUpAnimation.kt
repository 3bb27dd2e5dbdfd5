package de.mivano.mpd.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Blendet die Deckkraft in 500 ms auf 1 ein. */
internal suspend fun fadeUpAlpha(alpha: Animatable<Float, AnimationVector1D>) {
    // Suspends until alpha reaches 1; starting another animation on this Animatable cancels this
    // one.
    alpha.animateTo(1f, tween(500))
}
