/*
 * Feeds a shared float state from pointer input so other code can read where a single finger sits
 * across the stage.
 */
package au.com.dalvevel.watch.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope

/** Follows the finger across the stage as a fraction while it drags; sets -1 once the drag ends. */
private suspend fun AwaitPointerEventScope.trackFinger(scope: PointerInputScope, finger: MutableFloatState) {
    // With requireUnconsumed set to false, a press still counts even if another handler already
    // consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    finger.floatValue = fraction(scope, down.position.x)
    // The finally block resets the state on cancellation too, not just on a normal lift.
    try {
        // Each move is consumed so enclosing gesture handlers do not also act on it.
        drag(down.id) { change -> finger.floatValue = fraction(scope, change.position.x); change.consume() }
    } finally { finger.floatValue = -1f }
}

/** The finger's share of the stage width, between 0 and 1, worked out as EnergyStage does. */
private fun fraction(scope: PointerInputScope, x: Float) = (x / scope.size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
