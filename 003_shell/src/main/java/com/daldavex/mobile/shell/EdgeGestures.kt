package com.daldavex.mobile.shell

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Maps finished edge drags to shell actions, keeping drag start and running total in shared state
 * so they survive the handler.
 */
internal class EdgeGestures(
    private val dragStartDelegate: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
    private val dragTotalDelegate: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
    private val edgePx: Float,
    private val travelPx: Float,
    private val shell: ShellState,
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {
    private var dragStart: androidx.compose.ui.geometry.Offset by dragStartDelegate
    private var dragTotal: androidx.compose.ui.geometry.Offset by dragTotalDelegate

    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { position ->
                dragStart = position
                dragTotal = androidx.compose.ui.geometry.Offset.Zero
            },
            onDragEnd = {
                val w = size.width.toFloat()
                val h = size.height.toFloat()
                when {
                    // Branch order sets priority: a drag from the bottom-left corner that goes up
                    // and right counts as home, not back.
                    dragStart.y > h - edgePx && dragTotal.y < -travelPx -> {
                        shell.goHome()
                        dragStart = androidx.compose.ui.geometry.Offset.Zero
                        dragTotal = androidx.compose.ui.geometry.Offset.Zero
                    }
                    // Left-edge drag moving right by more than travelPx means back.
                    dragStart.x < edgePx && dragTotal.x > travelPx -> {
                        shell.back()
                        dragStart = androidx.compose.ui.geometry.Offset.Zero
                        dragTotal = androidx.compose.ui.geometry.Offset.Zero
                    }
                    dragStart.y < edgePx && dragTotal.y > travelPx -> {
                        // Top-edge pull-down picks the overlay by half: with width 1080, a start
                        // at x 400 shows notifications and x 700 shows control.
                        val overlay = if (dragStart.x < w / 2) Overlay.NOTIFICATIONS else Overlay.CONTROL
                        shell.show(overlay)
                    }
                }
                dragStart = androidx.compose.ui.geometry.Offset.Zero
                dragTotal = androidx.compose.ui.geometry.Offset.Zero
            },
            onDrag = { _, delta -> dragTotal += delta },
        )
    }
}
