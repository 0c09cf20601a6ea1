/*
 * Draws a round map-orientation toggle whose face depends on two properties set from outside. Both
 * setters call invalidate, so onDraw repaints with the current headingUp and mapBearing. The
 * view's click handling comes from isClickable.
 */
package com.zalralio.track

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.abs
import kotlin.math.min

/**
 * Custom-drawn map orientation button. Two states:
 *  - north-up    → a compass needle (red north half, grey south half) rotated by the map bearing.
 *  - heading-up  → an accent arrowhead with a white outline, plus a small red north
 *                  marker on the rim rotated by the map bearing.
 */
class OrientationButton(ctx: Context) : View(ctx) {
    var headingUp: Boolean = false
        set(v) {
            field = v
            invalidate()
        }

    /** Map bearing (degrees). Redraws only when it changes by more than 0.5°. */
    var mapBearing: Double = 0.0
        set(v) {
            // Compares against the last stored value, not the last requested one, so a drift of
            // 0.3° per update repaints on the second step, once the gap reaches 0.6°.
            if (abs(TrackMath.angleDiff(v, field)) > 0.5) {
                field = v
                invalidate()
            }
        }

    /**
     * Pixels per dp, used for stroke widths and the radius inset.
     */
    private val density = resources.displayMetrics.density

    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.withAlpha(0xFF15171A.toInt(), 235) }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }
    private val red = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE10600.toInt() }
    private val grey = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFA2A8B0.toInt() }
    private val accent = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF2A000.toInt() }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFFFFFFFF.toInt()
        strokeWidth = 1.6f * density
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * One Path is shared by every shape, so each shape resets it first.
     */
    private val path = Path()

    init {
        isClickable = true
        contentDescription = tr("Orientación del mapa")
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Inset by one dp so the outer half of the 2 dp ring stroke stays inside the view; a 48 px
        // view at density 2 gives r = 22.
        val r = min(width, height) / 2f - density
        // A zero-sized view, for example before layout, draws nothing.
        if (r <= 0f) return
        // Heading-up → accent ring; north-up → dark ring.
        ring.color = if (headingUp) 0xFFF2A000.toInt() else 0xFF30353C.toInt()
        c.drawCircle(cx, cy, r, bg)
        c.drawCircle(cx, cy, r, ring)
        if (!headingUp) {
            // North-up: compass needle rotated by the map bearing.
            c.save()
            // Counter-rotating by the bearing: at 90° the up-pointing red tip turns to the
            // screen's left.
            c.rotate(-mapBearing.toFloat(), cx, cy)
            path.reset()
            // The red and grey triangles share a horizontal base through the centre and reach 0.62
            // r up and down.
            path.moveTo(cx, cy - 0.62f * r); path.lineTo(cx + 0.20f * r, cy); path.lineTo(cx - 0.20f * r, cy); path.close()
            c.drawPath(path, red)
            path.reset()
            path.moveTo(cx, cy + 0.62f * r); path.lineTo(cx + 0.20f * r, cy); path.lineTo(cx - 0.20f * r, cy); path.close()
            c.drawPath(path, grey)
            c.restore()
        } else {
            // Heading-up: fixed arrowhead pointing up.
            path.reset()
            // Never rotated: the tip is 0.55 r above the centre, the wings 0.36 r out and 0.40 r
            // down, and a notch rises back to 0.22 r.
            path.moveTo(cx, cy - 0.55f * r); path.lineTo(cx + 0.36f * r, cy + 0.40f * r); path.lineTo(cx, cy + 0.22f * r); path.lineTo(cx - 0.36f * r, cy + 0.40f * r); path.close()
            // The fill comes first so the white outline sits on top of it.
            c.drawPath(path, accent); c.drawPath(path, edge)
            c.save()
            c.rotate(-mapBearing.toFloat(), cx, cy)
            path.reset()
            // A small triangle between 0.70 r and 0.98 r, rotated like the needle so that it
            // circles the rim.
            path.moveTo(cx, cy - 0.98f * r); path.lineTo(cx + 0.16f * r, cy - 0.70f * r); path.lineTo(cx - 0.16f * r, cy - 0.70f * r); path.close()
            c.drawPath(path, red) // north reference
            c.restore()
        }
    }
}
