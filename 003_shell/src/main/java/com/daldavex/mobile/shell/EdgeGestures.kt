/*
 * Turns a single drag that starts near a screen edge into a shell action: up from the bottom goes
 * home, right from the left goes back, and down from the top shows an overlay. onDragStart records
 * the start point, onDrag sums the deltas, and onDragEnd classifies the drag and resets both
 * values. Both values live in MutableState objects passed in by the caller.
 */
package com.daldavex.mobile.shell

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class EdgeGestures(
    private val dragStartDelegate: MutableState<Offset>,
    private val dragTotalDelegate: MutableState<Offset>,
    private val edgePx: Float,
    private val travelPx: Float,
    private val shell: ShellState,
) : PointerInputEventHandler {
    private var dragStart: Offset by dragStartDelegate
    private var dragTotal: Offset by dragTotalDelegate

    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { position ->
                dragStart = position
                dragTotal = Offset.Zero
            },
            onDragEnd = {
                val w = size.width.toFloat()
                val h = size.height.toFloat()
                when {
                    // The first matching branch wins, so a drag from the bottom-left corner that
                    // moves both up and right goes home, not back.
                    dragStart.y > h - edgePx && dragTotal.y < -travelPx -> {
                        shell.goHome()
                        dragStart = Offset.Zero
                        dragTotal = Offset.Zero
                    }
                    dragStart.x < edgePx && dragTotal.x > travelPx -> {
                        shell.back()
                        dragStart = Offset.Zero
                        dragTotal = Offset.Zero
                    }
                    dragStart.y < edgePx && dragTotal.y > travelPx -> {
                        // With a width of 1080, a drag starting at x 300 is left of 540, so it
                        // shows notifications.
                        val overlay = if (dragStart.x < w / 2) Overlay.NOTIFICATIONS else Overlay.CONTROL
                        shell.show(overlay)
                    }
                }
                dragStart = Offset.Zero
                dragTotal = Offset.Zero
            },
            onDrag = { _, delta -> dragTotal += delta },
        )
    }
}
