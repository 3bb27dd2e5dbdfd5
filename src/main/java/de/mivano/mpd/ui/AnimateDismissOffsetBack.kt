/*
 * Returns a dismiss offset to rest with a spring animation, while snapDismissOffset moves the same
 * kind of Animatable without animating.
 */
package de.mivano.mpd.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * Animate dismiss offset back helper method.
 */
internal suspend fun animateDismissOffsetBack(
    dismissOffset: Animatable<Float, AnimationVector1D>,
) {
    // A damping ratio of 0.7 is below 1, so the offset overshoots zero slightly before it settles.
    dismissOffset.animateTo(
        0f,
        spring(
            dampingRatio = 0.7f,
            stiffness = Spring.StiffnessMediumLow,
        ),
    )
}
