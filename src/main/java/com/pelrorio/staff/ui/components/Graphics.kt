/*
 * Draws the staff UI's Compose graphics: a QR-style brand mark, corner brackets that frame an
 * area, a rotating ring spinner, and small label and dot helpers. Each drawing composable converts
 * its Dp parameters to pixels inside its own Canvas draw scope, so the only things they share are
 * theme colors and text styles. Only the spinner holds state: an infinite transition whose angle
 * changes every frame and causes the Canvas to redraw.
 */
package com.pelrorio.staff.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelrorio.staff.ui.theme.Resto
import com.pelrorio.staff.ui.theme.RestoText

/** Resto QR mark: three finder squares and a pattern of small dots on a 62-unit grid. */
@Composable
fun RestoQrMark(
    modifier: Modifier = Modifier,
    size: Dp = 112.dp,
    finderColor: Color = Resto.primary,
    dotColor: Color = Resto.heading,
) {
    Canvas(modifier = modifier.size(size)) {
        // Dividing the smaller side by 62 keeps each grid cell square. For example, a 124 px
        // canvas gives 2 px per unit. On a non-square canvas the mark fits the smaller side and is
        // anchored at the top-left.
        val unit = this.size.minDimension / 62f
        // Finders start at 1 and 44. A 17-unit square at 44 ends at 61, which leaves a 1-unit
        // margin on every edge. The 4-unit stroke is centred on its path, so the path is inset by
        // half of it (2 units) to keep the whole stroke inside the square.
        val finders = listOf(1f to 1f, 44f to 1f, 1f to 44f)
        for ((x, y) in finders) {
            drawRoundRect(
                color = finderColor,
                topLeft = Offset((x + 2f) * unit, (y + 2f) * unit),
                size = Size(13f * unit, 13f * unit),
                cornerRadius = CornerRadius(5f * unit),
                style = Stroke(width = 4f * unit),
            )
            // The finder's path runs from x+2 to x+15, so its centre is x+8.5. The stroke's inner
            // edge sits at x+4, which is 4.5 units from that centre, so a 3.5-unit dot leaves a
            // 1-unit gap inside the ring.
            drawCircle(
                color = dotColor,
                radius = 3.5f * unit,
                center = Offset((x + 8.5f) * unit, (y + 8.5f) * unit),
            )
        }
        val dots = listOf(
            25 to 1, 33 to 1, 25 to 9, 33 to 17, 1 to 25, 9 to 25,
            17 to 33, 1 to 33, 25 to 25, 33 to 33, 41 to 25, 49 to 33,
            57 to 25, 41 to 41, 25 to 41, 33 to 49, 25 to 57, 49 to 49,
            57 to 41, 41 to 57, 49 to 41, 57 to 57,
        )
        for ((x, y) in dots) {
            // Each dot is a 4-unit square with a 2-unit corner radius, so it renders as a circle.
            // The largest coordinate, 57, plus 4 ends at 61, which keeps the same 1-unit margin as
            // the finders.
            drawRoundRect(
                color = dotColor,
                topLeft = Offset(x * unit, y * unit),
                size = Size(4f * unit, 4f * unit),
                cornerRadius = CornerRadius(2f * unit),
            )
        }
    }
}

/** Four rounded L-shaped brackets drawn in the corners of the available area. */
@Composable
fun CornerBrackets(
    modifier: Modifier = Modifier,
    color: Color = Resto.primary,
    armLength: Dp = 34.dp,
    strokeWidth: Dp = 3.dp,
    cornerRadius: Dp = 12.dp,
) {
    Canvas(modifier = modifier) {
        val len = armLength.toPx()
        val stroke = strokeWidth.toPx()
        val r = cornerRadius.toPx()
        // The brackets lie on the canvas edges, so every coordinate is pulled in by half the
        // stroke width to keep the whole stroke visible.
        val inset = stroke / 2f
        val left = inset
        val top = inset
        val right = size.width - inset
        val bottom = size.height - inset

        // Each bracket is its own stroked path: a straight arm, a quadratic corner whose control
        // point is the exact corner, then the other arm. Arm length is measured from the corner,
        // so it must be at least the radius for the straight part to run toward the curve. The
        // defaults of 34 and 12 satisfy this.
        fun bracket(block: Path.() -> Unit) {
            val path = Path().apply(block)
            drawPath(path, color, style = Stroke(width = stroke))
        }
        // top-left
        bracket { moveTo(left, top + len); lineTo(left, top + r); quadraticTo(left, top, left + r, top); lineTo(left + len, top) }
        // top-right
        bracket { moveTo(right - len, top); lineTo(right - r, top); quadraticTo(right, top, right, top + r); lineTo(right, top + len) }
        // bottom-right
        bracket { moveTo(right, bottom - len); lineTo(right, bottom - r); quadraticTo(right, bottom, right - r, bottom); lineTo(right - len, bottom) }
        // bottom-left
        bracket { moveTo(left + len, bottom); lineTo(left + r, bottom); quadraticTo(left, bottom, left, bottom - r); lineTo(left, bottom - len) }
    }
}

/** Small ring with a quarter arc that rotates continuously over the track. */
@Composable
fun RingSpinner(
    modifier: Modifier = Modifier,
    size: Dp = 12.dp,
    strokeWidth: Dp = 2.dp,
    trackColor: Color = Resto.border,
    arcColor: Color = Resto.faint,
) {
    val transition = rememberInfiniteTransition(label = "ring")
    // The angle rises linearly from 0 to 360 over 1000 ms and then restarts. Because 360 and 0
    // give the same orientation, the jump is invisible, and the arc makes one steady turn per
    // second.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
        label = "ring-angle",
    )
    Canvas(modifier = modifier.size(size)) {
        val stroke = strokeWidth.toPx()
        val inset = stroke / 2f
        // The oval bounds shrink by one full stroke and are offset by half of it, so the ring's
        // stroke stays inside the canvas. For example, a 12 dp box with a 2 dp stroke gives a 10
        // dp oval at offset 1 dp.
        val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
        drawArc(
            color = trackColor,
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = arcSize,
            style = Stroke(width = stroke),
        )
        // Compose measures angles clockwise from three o'clock, so a start of -135 with a
        // 90-degree sweep centres the arc on twelve o'clock when the angle is 0.
        rotate(angle, this.center) {
            drawArc(
                color = arcColor,
                startAngle = -135f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(width = stroke),
            )
        }
    }
}

/** Section label text in the section-label style. */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Resto.faint,
) {
    // Only the colour can be overridden here; the typography always comes from the shared
    // section-label style.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        style = RestoText.sectionLabel,
    )
}

/** Small filled circle in the given color. */
@Composable
fun StatusDot(
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 8.dp,
) {
    Box(modifier = modifier.size(size)) {
        // With no radius or centre given, drawCircle fills the largest circle that fits this
        // square canvas, centred in it.
        Canvas(modifier = Modifier.size(size)) { drawCircle(color = color) }
    }
}
