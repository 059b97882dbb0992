package com.belrozo.tv

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate

// Draws a dashboard icon by its type name; unknown types get a play triangle.
@Composable
fun DashboardIcon(type: String, modifier: Modifier = Modifier, color: Color = Color(0xFFF5F5F7)) {
    Canvas(modifier = modifier) {
        val w = size.width; val h = size.height
        // Stroke width scales with width only: a 48px-wide icon gets about 3.1px.
        // dashboardIconLine repeats the .065 factor, so change both together.
        val stroke = Stroke(width = w * .065f, cap = StrokeCap.Round)
        // Type names match exactly and are case-sensitive; anything else falls through to the play
        // triangle.
        when (type) {
            "refresh" -> {
                // The 316° sweep ends at the top (270°) and leaves a 44° gap there for the
                // arrowhead. The arc stroke (.12w) is thicker than the shared stroke.
                drawArc(color = color, startAngle = -46f, sweepAngle = 316f, useCenter = false, topLeft = Offset(w*.16f,h*.22f), size = Size(w*.68f,h*.68f), style = Stroke(width=w*.12f, cap=StrokeCap.Round))
                // This is a filled arrowhead with its corners rounded by quadratic curves. Its tip
                // at (.65w, .23h) sits in the arc's gap.
                val p = Path().apply { moveTo(w*.45f,h*.065f); quadraticTo(w*.45f,h*.040f,w*.47f,h*.060f); lineTo(w*.65f,h*.215f); quadraticTo(w*.665f,h*.230f,w*.65f,h*.245f); lineTo(w*.47f,h*.400f); quadraticTo(w*.45f,h*.420f,w*.45f,h*.390f); close() }
                drawPath(p, color)
            }
            "settings" -> {
                drawCircle(color, radius = w*.285f, center = Offset(w*.5f,h*.5f), style = Stroke(width = w*.18f))
                repeat(8) { idx ->
                    val angle = idx * 45f
                    // Each tooth spans .04h–.28h and overlaps the ring (.125h–.305h on a square
                    // canvas), so teeth join it without a gap.
                    rotate(angle, Offset(w*.5f,h*.5f)) { drawRoundRect(color, topLeft = Offset(w*.40f,h*.04f), size = Size(w*.20f,h*.24f), cornerRadius = CornerRadius(w*.025f)) }
                }
            }
            "device" -> { drawCircle(color, radius = w*.16f, center = Offset(w*.5f,h*.26f), style=stroke); val p=Path().apply { moveTo(w*.18f,h*.87f); cubicTo(w*.16f,h*.38f,w*.84f,h*.38f,w*.82f,h*.87f); close() }; drawPath(p,color,style=stroke) }
            "movies" -> {
                drawRoundRect(color, topLeft = Offset(w*.12f,h*.35f), size = Size(w*.76f,h*.53f), cornerRadius = CornerRadius(w*.07f), style = stroke)
                // The clapper starts at the box's top-left corner so the two shapes meet.
                val p = Path().apply { moveTo(w*.12f,h*.35f); lineTo(w*.08f,h*.18f); lineTo(w*.80f,h*.05f); lineTo(w*.86f,h*.22f); close() }
                drawPath(p, color, style = stroke)
                dashboardIconLine(w,h,color,.26f,.16f,.20f,.32f); dashboardIconLine(w,h,color,.48f,.12f,.41f,.28f); dashboardIconLine(w,h,color,.69f,.08f,.62f,.24f)
            }
            "series" -> { drawCircle(color, radius=w*.38f, center=Offset(w*.48f,h*.47f), style=stroke); listOf(.48f to .25f, .26f to .47f, .70f to .47f, .48f to .69f).forEach { (x,y)->drawCircle(color,radius=w*.07f,center=Offset(w*x,h*y)) }; drawCircle(color,radius=w*.035f,center=Offset(w*.48f,h*.47f)); dashboardIconLine(w,h,color,.86f,.48f,.86f,.92f) }
            "live" -> { drawRoundRect(color, topLeft=Offset(w*.12f,h*.27f), size=Size(w*.76f,h*.56f), cornerRadius=CornerRadius(w*.08f), style=stroke); dashboardIconLine(w,h,color,.36f,.10f,.50f,.26f); dashboardIconLine(w,h,color,.67f,.08f,.50f,.26f); dashboardIconLine(w,h,color,.28f,.84f,.28f,.94f); dashboardIconLine(w,h,color,.72f,.84f,.72f,.94f) }
            else -> { val p=Path().apply { moveTo(w*.24f,h*.12f); lineTo(w*.86f,h*.50f); lineTo(w*.24f,h*.88f); close() }; drawPath(p,color) }
        }
    }
}

// Draws a round-capped line between points given as fractions of the canvas size.
private fun DrawScope.dashboardIconLine(w: Float, h: Float, color: Color, x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(color, Offset(w*x1,h*y1), Offset(w*x2,h*y2), strokeWidth = w*.065f, cap = StrokeCap.Round)
