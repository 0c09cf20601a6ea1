/*
 * Shows the downloaded offline map zones as a scrolling list of cards and passes the user's
 * actions on them to OfflineMaps. onCreate builds a fixed header, list and footer, then registers
 * a listener so that any change in OfflineMaps runs render again. render rebuilds the header text
 * and every row from OfflineMaps.zones on each call. The resumed flag is set in onResume and
 * cleared in onPause, and it controls whether the out-of-space dialog may open. Choosing "Ver"
 * closes the activity and returns the zone's bounds as the result.
 */
package com.zalralio.track

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Pantalla "Mapas sin conexión": lista las zonas descargadas con progreso, permite
 * reanudar las incompletas, verlas en el mapa, renombrarlas y borrarlas. Se avisa de
 * las antiguas (más de 6 meses): OpenStreetMap cambia y conviene actualizarlas.
 */
class ZonesActivity : Activity() {

    private lateinit var header: TextView
    private lateinit var list: LinearLayout
    /**
     * True only between onResume and onPause, so render asks for the space alert only while the
     * screen is visible.
     */
    private var resumed = false
    /**
     * Kept in a field so that the instance removed in onDestroy is the same one registered in
     * onCreate. Because it calls render, it holds a reference to this activity until it is
     * removed.
     */
    private val listener: () -> Unit = { render() }
    private val dateFmt = SimpleDateFormat("dd/MM/yyyy", Ui.LOC)

    private fun dp(v: Float) = Ui.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = tr("Mapas sin conexión")
        actionBar?.setDisplayHomeAsUpEnabled(true)

        header = Ui.text(this, 14f, 0xFFA2A8B0.toInt()).apply {
            maxLines = 6
            setPadding(dp(14f), dp(12f), dp(14f), dp(8f))
        }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val footer = Ui.text(this, 13f, 0xFFA2A8B0.toInt()).apply {
            maxLines = 20
            setPadding(dp(14f), dp(14f), dp(14f), dp(20f))
            text = tr("Las zonas nuevas se descargan desde el mapa: ☰ → «Descargar zona de la pantalla» o «Descargar mapa del track». " +
                "Si una zona tiene más de 6 meses conviene actualizarla (OpenStreetMap cambia a menudo). " +
                "Al actualizar se baja de nuevo y la versión vieja se borra cuando termina, así no te quedas sin mapa a medias.")
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF15171A.toInt())
            addView(header)
            addView(list)
            addView(footer)
        }
        val scroll = ScrollView(this).apply {
            Ui.fitSystemBars(this, false)
            setBackgroundColor(0xFF15171A.toInt())
            addView(content)
        }
        setContentView(scroll)

        // The listener is registered before refresh so that changes caused by the refresh reach
        // render. The direct render call paints the current state at once.
        OfflineMaps.addListener(listener)
        OfflineMaps.refresh()
        render()
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == android.R.id.home) { finish(); true } else super.onOptionsItemSelected(item)

    override fun onResume() {
        super.onResume()
        resumed = true
        // Renders again on each return to the foreground, because zone ages depend on the current
        // time and a space alert may have arrived while paused.
        render()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onDestroy() {
        OfflineMaps.removeListener(listener)
        super.onDestroy()
    }

    private fun render() {
        // The header shows the whole database size and, separately, the sum of the zone sizes.
        // These can differ because zones may share content. For example, zones of 100 MB and 50 MB
        // show "(2 zonas, 150 MB)" next to the database total.
        val zones = OfflineMaps.zones
        val free = OfflineMaps.freeBytes()
        val used = zones.sumOf { it.bytes }
        val diskLevel = DownloadSpace.level(free)
        header.text = tr("Ocupado por los mapas: %s", Ui.size(OfflineMaps.databaseBytes())) +
            (if (zones.isEmpty()) "" else " (${zones.size} ${tr(if (zones.size == 1) "zona" else "zonas")}, ${Ui.size(used)})") +
            tr("  ·  libre en el móvil: %s", Ui.size(free)) +
            when (diskLevel) {
                DownloadSpace.Level.CRITICAL -> tr("\n⚠ Casi no queda espacio: las descargas se pausan. Borra zonas que no uses.")
                DownloadSpace.Level.LOW -> tr("\n⚠ Queda poco espacio en el móvil.")
                DownloadSpace.Level.OK -> ""
            } +
            (if (zones.isEmpty() && OfflineMaps.loaded) tr("\n\nTodavía no hay ninguna zona descargada.") else "")
        // Color de alerta según el nivel de espacio libre; sin aviso, el color de siempre.
        header.setTextColor(when (diskLevel) {
            DownloadSpace.Level.CRITICAL -> 0xFFE10600.toInt()
            DownloadSpace.Level.LOW -> 0xFFF2A000.toInt()
            DownloadSpace.Level.OK -> 0xFFA2A8B0.toInt()
        })

        // Every row is removed and rebuilt, so the buttons and texts always match the zone state
        // at this call.
        list.removeAllViews()
        zones.forEach { list.addView(row(it)) }

        // Aviso de descarga pausada por falta de espacio (solo al estar visible).
        if (resumed) OfflineMaps.takeSpaceAlert()?.let { msg ->
            dialog().setTitle(tr("⚠ Sin espacio: descarga en pausa")).setMessage(msg)
                .setPositiveButton(tr("Aceptar"), null).show()
        }
    }

    private fun row(z: Zone): View {
        val name = Ui.text(this, 17f, 0xFFECE9E3.toInt(), true).apply {
            text = z.meta.name
            maxLines = 2
        }
        val kind = if (z.meta.kind == "track") tr("Track") else tr("Zona")
        // When updated is 0 or less, the age is -1 and the 180-day checks fail. A zone updated 200
        // days ago gives 200, which is over 180, so it gets the warning text and amber colour.
        val ageDays = if (z.meta.updated > 0) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - z.meta.updated) else -1L
        val stateText = Ui.text(this, 13f, 0xFFA2A8B0.toInt()).apply {
            maxLines = 3
            // There are three cases: complete, unknown status (still being checked), or
            // incomplete. In the incomplete case, progress is a fraction truncated to a whole
            // percent, so 0.437 shows as "43 %".
            text = when {
                z.complete -> tr("%s · %s · descargada el %s", kind, Ui.size(z.bytes), dateFmt.format(Date(z.meta.updated))) +
                    (if (ageDays > 180) tr(" · antigua: conviene actualizarla") else "")
                z.status == null -> tr("%s · comprobando…", kind)
                else -> "$kind · ${if (z.active) tr("descargando") else tr("en pausa")} " +
                    "${(z.progress * 100).toInt()} % · ${Ui.size(z.bytes)}" +
                    (z.error?.let { " · $it" } ?: "") +
                    (if (z.meta.replaces >= 0) tr(" · (actualización)") else "")
            }
            // Aviso visual: antigua > 6 meses o incompleta.
            if (z.complete && ageDays > 180) setTextColor(0xFFF2A000.toInt())
            // Incomplete zones whose status is known are also shown in amber, whether they are
            // downloading or paused.
            if (!z.complete && z.status != null) setTextColor(0xFFF2A000.toInt())
        }

        val actions = LinearLayout(this).apply { gravity = Gravity.START }
        // Local helper that adds a 38dp-high button with an end margin to actions. Buttons appear
        // in call order: Ver, the state button, Nombre, Borrar.
        fun btn(label: String, run: () -> Unit) {
            actions.addView(Ui.button(this@ZonesActivity, label) { run() }.apply {
                textSize = 13f
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38f)).apply {
                marginEnd = dp(6f)
            })
        }
        btn(tr("Ver")) { showInMap(z) }
        when {
            z.complete -> btn(tr("Actualizar")) { confirmUpdate(z) }
            // While the status is unknown, no pause or resume button is offered.
            z.status == null -> { /* comprobando */ }
            else -> if (z.active) btn(tr("Pausar")) { OfflineMaps.pause(z) } else btn(tr("Reanudar")) { resume(z) }
        }
        btn(tr("Nombre")) { rename(z) }
        btn(tr("Borrar")) { confirmDelete(z) }

        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.rounded(0xFF1D2024.toInt(), 10f, this@ZonesActivity)
            setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
            addView(name)
            addView(stateText, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4f) })
            addView(actions, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8f) })
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(10f), dp(5f), dp(10f), dp(5f)) }
        }
    }

    /**
     * All dialogs on this screen share the Material alert theme.
     */
    private fun dialog() = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)

    /** Vuelve al mapa con el área de la zona como resultado. */
    private fun showInMap(z: Zone) {
        // A zone without bounds does nothing and the activity stays open.
        val b = z.bounds ?: return
        // The order s, w, n, e must match the layout documented on EXTRA_BOUNDS, which the caller
        // reads.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_BOUNDS,
            doubleArrayOf(b.s, b.w, b.n, b.e)))
        finish()
    }

    private fun resume(z: Zone) {
        // Reanudar vuelve a descargar: si el móvil va justo, no se permite.
        val free = OfflineMaps.freeBytes()
        // Free space is checked before resuming. If it is too low, a dialog explains why and no
        // download starts.
        if (!DownloadSpace.canResume(free)) {
            dialog().setTitle(tr("Poco espacio libre"))
                .setMessage(DownloadSpace.cannotResumeText(free))
                .setPositiveButton(tr("Aceptar"), null).show()
            return
        }
        OfflineMaps.startDownload(z)
    }

    /** Actualizar = volver a bajar la zona con datos frescos de OSM. */
    private fun confirmUpdate(z: Zone) {
        // The current zone size is shown as the estimate for the new download, next to the free
        // space at the moment the dialog opens.
        dialog().setTitle(tr("Actualizar «%s»", z.meta.name))
            .setMessage(tr(
                "Se descargará de nuevo con los datos más recientes de OpenStreetMap (≈ %s; libre en el móvil: %s). " +
                "Mientras tanto sigues teniendo la versión actual.", Ui.size(z.bytes), Ui.size(OfflineMaps.freeBytes())))
            .setPositiveButton(tr("Actualizar")) { _, _ ->
                OfflineMaps.confirmDownloadSpace(this, z.bytes, null) { OfflineMaps.update(z) }
            }
            .setNegativeButton(tr("Cancelar"), null).show()
    }

    private fun confirmDelete(z: Zone) {
        // The size shown is z.bytes. The message states that data shared with other zones is kept,
        // so the real space freed may be smaller.
        dialog().setTitle(tr("Borrar «%s»", z.meta.name))
            .setMessage(tr("Se liberarán unos %s (lo que compartan otras zonas se conserva).", Ui.size(z.bytes)))
            .setPositiveButton(tr("Borrar")) { _, _ -> OfflineMaps.delete(z) }
            .setNegativeButton(tr("Cancelar"), null).show()
    }

    private fun rename(z: Zone) {
        val input = EditText(this).apply {
            setText(z.meta.name)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setSelectAllOnFocus(true)
        }
        val box = LinearLayout(this).apply {
            setPadding(dp(20f), dp(8f), dp(20f), 0)
            addView(input, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        dialog().setTitle(tr("Nombre de la zona"))
            .setView(box)
            .setPositiveButton(tr("Guardar")) { _, _ ->
                input.text.toString().trim().ifEmpty { null }?.let { OfflineMaps.rename(z, it) }
            }
            .setNegativeButton(tr("Cancelar"), null).show()
    }

    /**
     * Result extra key that showInMap uses for the bounds array.
     */
    companion object {
        /** Extra de resultado: [s, w, n, e] = área a mostrar en el mapa. */
        const val EXTRA_BOUNDS = "bounds"
    }
}
