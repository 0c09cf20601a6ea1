/*
 * Draws a round compass face whose ticks and cardinal letters turn by minus the heading. A fixed
 * white mark sits at the top when the heading is known, and an arrow is rotated by target minus
 * heading. Setting any of the three properties triggers a redraw. All sizes scale with a radius
 * taken from the shorter side of the view.
 */
package com.zalralio.track

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

/**
 * A compass rose: a ring with N/E/S/O, an arrow pointing at a target bearing, and
 * the heading. The disc rotates opposite the heading (a real rose), so the arrow at
 * `target - heading` points where to go; heading sits on the "up" mark.
 */
class CompassView(ctx: Context) : View(ctx) {
    /** Heading in degrees; null when unknown. */
    var headingDeg: Double? = null; set(v) { field = v; invalidate() }
    /** Bearing the arrow points to, in degrees; null hides the arrow. */
    var targetDeg: Double? = null; set(v) { field = v; invalidate() }
    /** True draws the arrow green instead of orange. */
    var onTrack: Boolean = false; set(v) { field = v; invalidate() }

    /**
     * Pixels per dp, used to turn the stroke widths and the up-mark width into pixels.
     */
    private val den = resources.displayMetrics.density
    private val face = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF262A30.toInt() }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF30353C.toInt(); strokeWidth = 2 * den }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFA2A8B0.toInt(); strokeWidth = 2 * den; strokeCap = Paint.Cap.ROUND }
    private val letter = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFA2A8B0.toInt(); textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private val north = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE10600.toInt(); textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private val arrow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arrowEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF15171A.toInt(); strokeWidth = 2 * den; strokeJoin = Paint.Join.ROUND }
    private val up = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val p = Path()

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // The radius leaves room for the ring stroke, and a view too small for a positive radius
        // draws nothing.
        val r = min(width, height) / 2f - ring.strokeWidth
        if (r <= 0f) return
        c.drawCircle(cx, cy, r, face)
        c.drawCircle(cx, cy, r, ring)
        val h = headingDeg
        // Rotate the whole rose by -heading so cardinals track true direction.
        c.save(); c.rotate(-(h ?: 0.0).toFloat(), cx, cy)
        // There are twelve 30° steps. Every third step (0°, 90°, 180°, 270°) gets a letter instead
        // of a tick line.
        for (i in 0 until 12) {
            val major = i % 3 == 0
            c.save(); c.rotate(i * 30f, cx, cy)
            if (!major) c.drawLine(cx, cy - r * 0.94f, cx, cy - r * 0.84f, tick)
            c.restore()
        }
        // Text sizes follow the radius; the north letter is larger and red.
        letter.textSize = r * 0.20f; north.textSize = r * 0.24f
        // The labels go clockwise from the top, so index 3 sits at 270°.
        val labels = arrayOf("N", "E", "S", "O")
        for (i in 0 until 4) {
            c.save(); c.rotate(i * 90f, cx, cy)
            c.drawText(labels[i], cx, cy - r * 0.72f, if (i == 0) north else letter)
            c.restore()
        }
        // The rotation is restored before the up mark is drawn, so the mark stays fixed at the
        // top.
        c.restore()
        if (h != null) c.drawRect(cx - 2 * den, cy - r, cx + 2 * den, cy - r * 0.88f, up)
        // Target arrow, relative to the heading.
        val t = targetDeg
        if (t != null) {
            arrow.color = if (onTrack) 0xFF4CD964.toInt() else 0xFFF2A000.toInt()
            // For a target of 90 and a heading of 60, the arrow turns 30° clockwise from up. With
            // no heading the arrow shows the absolute bearing.
            val rel = (t - (h ?: 0.0)).toFloat()
            c.save(); c.rotate(rel, cx, cy)
            p.reset()
            // The tip is 0.62r above the centre, the rear wings 0.46r below it, and the notch
            // 0.24r below it.
            p.moveTo(cx, cy - r * 0.62f)
            p.lineTo(cx + r * 0.36f, cy + r * 0.46f)
            p.lineTo(cx, cy + r * 0.24f)
            p.lineTo(cx - r * 0.36f, cy + r * 0.46f)
            p.close()
            // The arrow is filled first, then outlined in dark so it stands out against the face.
            c.drawPath(p, arrow); c.drawPath(p, arrowEdge)
            c.restore()
        }
    }
}
