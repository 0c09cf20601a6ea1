/*
 * Small view and format helpers shared by the screens: dark cards, amber accents and the number
 * formats of the panel, the dialogs and the zones screen.
 */
package com.zalralio.track

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Colores de la app: fondo 0xFF15171A, tarjeta 0xFF1D2024, botón 0xFF262A30, ámbar 0xFFF2A000,
 * texto 0xFFECE9E3, texto secundario 0xFFA2A8B0.
 */
object Ui {
    private const val TEXT = 0xFFECE9E3.toInt()
    private const val GREY = 0xFFA2A8B0.toInt()
    private const val AMBER = 0xFFF2A000.toInt()
    private const val ON_AMBER = 0xFF1A1200.toInt()
    private const val CARD = 0xFF1D2024.toInt()
    private const val BUTTON = 0xFF262A30.toInt()

    /** Locale de los números: el del idioma activo. */
    val LOC: Locale get() = L.locale

    /** Letra de las cifras grandes del panel. */
    val NUM_FONT: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    fun dp(c: Context, v: Float): Int = (v * c.resources.displayMetrics.density + 0.5f).toInt()

    /** Fondo liso con esquinas redondeadas (radio en dp). */
    fun rounded(color: Int, radiusDp: Float, c: Context) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(c, radiusDp).toFloat()
    }

    /** The same colour with alpha 0..255. */
    fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)

    /**
     * Pads the view by the system bars on top of its own padding. With top false the status bar is
     * left out (the action bar already sits below it).
     */
    @Suppress("DEPRECATION")
    fun fitSystemBars(v: View, top: Boolean) {
        val l = v.paddingLeft; val t = v.paddingTop; val r = v.paddingRight; val b = v.paddingBottom
        v.setOnApplyWindowInsetsListener { view, ins ->
            view.setPadding(
                l + ins.systemWindowInsetLeft, t + (if (top) ins.systemWindowInsetTop else 0),
                r + ins.systemWindowInsetRight, b + ins.systemWindowInsetBottom
            )
            ins
        }
    }

    /** LayoutParams a todo el ancho con margen superior en dp. */
    fun block(c: Context, topDp: Float) =
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(c, topDp) }

    fun text(c: Context, size: Float, color: Int = TEXT, bold: Boolean = false) = TextView(c).apply {
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /** Texto explicativo, gris por defecto. */
    fun note(c: Context, s: String, color: Int = GREY, size: Float = 14f) = text(c, size, color).apply {
        text = s
        setLineSpacing(0f, 1.15f)
        setPadding(0, dp(c, 6f), 0, dp(c, 6f))
    }

    fun heading(c: Context, s: String, size: Float = 22f) = text(c, size, TEXT, true).apply {
        text = s
        setPadding(0, dp(c, 6f), 0, dp(c, 4f))
    }

    /** Título de sección en ámbar. */
    fun sectionTitle(c: Context, s: String) = text(c, 13f, AMBER, true).apply {
        text = s
        isAllCaps = true
        setPadding(0, dp(c, 20f), 0, dp(c, 4f))
    }

    /** Botón plano gris; quien lo usa pone el tamaño y puede cambiar fondo y color. */
    fun button(c: Context, s: String, onClick: () -> Unit) = text(c, 15f, TEXT, true).apply {
        text = s
        gravity = Gravity.CENTER
        maxLines = 2
        background = rounded(BUTTON, 8f, c)
        setPadding(dp(c, 8f), 0, dp(c, 8f), 0)
        isClickable = true
        setOnClickListener { onClick() }
    }

    /** Botón a todo el ancho: ámbar si es el principal, gris si no. */
    fun actionButton(c: Context, s: String, primary: Boolean = true, onClick: () -> Unit) =
        text(c, 16f, if (primary) ON_AMBER else TEXT, true).apply {
            text = s
            gravity = Gravity.CENTER
            background = rounded(if (primary) AMBER else BUTTON, 10f, c)
            setPadding(dp(c, 12f), dp(c, 14f), dp(c, 12f), dp(c, 14f))
            layoutParams = block(c, 12f)
            setOnClickListener { onClick() }
        }

    /** Fila de tarjeta: título, subtítulo y una flecha si lleva a otra cosa. */
    fun row(c: Context, title: String, subtitle: String, arrow: Boolean = true, onClick: () -> Unit): View {
        val col = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(c, 16f, TEXT, true).apply { text = title })
            if (subtitle.isNotEmpty()) addView(text(c, 13f, GREY).apply {
                text = subtitle
                setPadding(0, dp(c, 2f), 0, 0)
            })
        }
        return LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = rounded(CARD, 10f, c)
            setPadding(dp(c, 14f), dp(c, 12f), dp(c, 12f), dp(c, 12f))
            layoutParams = block(c, 8f)
            addView(col, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            if (arrow) addView(text(c, 24f, GREY).apply { text = "›"; setPadding(dp(c, 8f), 0, 0, 0) })
            setOnClickListener { onClick() }
        }
    }

    /**
     * Hoja de menú abajo: un grupo con título por clave y una fila por (id, texto). Al tocar una
     * fila se cierra y devuelve su id.
     */
    fun sheet(a: Activity, groups: Map<String, List<Pair<Any, String>>>, onPick: (Any) -> Unit): Dialog {
        val d = Dialog(a, R.style.AppSheet)
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(CARD, 14f, a)
            setPadding(dp(a, 8f), 0, dp(a, 8f), dp(a, 12f))
        }
        for ((title, items) in groups) {
            col.addView(sectionTitle(a, title).apply { setPadding(dp(a, 12f), dp(a, 16f), dp(a, 12f), dp(a, 4f)) })
            for ((id, label) in items) {
                col.addView(text(a, 16f).apply {
                    text = label
                    setPadding(dp(a, 12f), dp(a, 11f), dp(a, 12f), dp(a, 11f))
                    setOnClickListener { d.dismiss(); onPick(id) }
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
        }
        d.setContentView(ScrollView(a).apply { addView(col) })
        d.window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        d.window?.setGravity(Gravity.BOTTOM)
        d.show()
        return d
    }

    /** Rumbo en grados con tres cifras: 45.4 → "045°". */
    fun deg(d: Double): String = String.format(LOC, "%03d°", ((d.roundToInt() % 360) + 360) % 360)

    /** Metros: "850 m" o "12,3 km". */
    fun dist(m: Double): String =
        if (m >= 1000) String.format(LOC, "%.1f km", m / 1000) else "${m.roundToInt()} m"

    /** Metros en km con un decimal, sin unidad: 12345 → "12,3". */
    fun km1(m: Double): String = String.format(LOC, "%.1f", m / 1000)

    /** Tamaño legible en unidades decimales, como DownloadSpace.size; negativo = desconocido. */
    fun size(bytes: Long): String = when {
        bytes < 0 -> "?"
        bytes < 1_000_000 -> String.format(LOC, "%.0f KB", bytes / 1e3)
        bytes < 1_000_000_000 -> String.format(LOC, "%.0f MB", bytes / 1e6)
        else -> String.format(LOC, "%.1f GB", bytes / 1e9)
    }
}
