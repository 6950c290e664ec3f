package com.daldavex.mobile.shell

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Draws an [AmbientIcon] glyph. Its path data is looked up once per glyph
 * name and cached per instance.
 *
 * Path data is laid out on a 24×24 grid, stroked with rounded caps and joins
 * and scaled to [size]; a glyph with filled parts draws them as solid fills
 * in the same tint.
 */
@Composable
fun AmbientGlyph(
    name: String,
    size: Dp = 24.dp,
    tint: Color = Ambient.text,
    strokeWidth: Float = 1.7f,
    modifier: Modifier = Modifier,
) {
    // Keyed on name so the lookup reruns only when the glyph changes; a new tint or size reuses
    // the cached nodes.
    val stroked = remember(name) { AmbientIcon.stroked(name) }
    val filled = remember(name) { AmbientIcon.filled(name) }
    Canvas(modifier.size(size)) {
        // Path data sits on a 24-unit grid, so a 48×36 px canvas gives scale 1.5 and the glyph
        // fits the shorter side.
        val scale = this.size.minDimension / 24f
        // Scaling from the top-left corner keeps grid origin at canvas origin; stroke width scales
        // too, so 1.7 becomes about 2.55 px at 1.5.
        scale(scale, pivot = Offset.Zero) {
            drawNodes(stroked, tint, strokeWidth, fill = false)
            // Fills draw after strokes, so solid parts sit on top in the same tint.
            filled?.let { drawNodes(it, tint, strokeWidth, fill = true) }
        }
    }
}

private fun DrawScope.drawNodes(nodes: List<PathNode>, tint: Color, strokeWidth: Float, fill: Boolean) {
    val path = Path().apply {
        // NonZero winding fills overlapping subpaths solid instead of punching holes.
        fillType = PathFillType.NonZero
        PathParser().addPathNodes(nodes).toPath(this)
    }
    if (fill) drawPath(path, tint) else drawPath(
        path,
        tint,
        style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}
