/*
 * Builds a screen, entirely in code, where the user assigns each key of a paired Bluetooth
 * controller a short-press and a long-press Action. onCreate lays out a scrolling column with help
 * notes, a label that dispatchKeyEvent updates with the last key released, a bindingsList box and
 * buttons to learn a key or restore defaults. Every change goes through Bindings and is followed
 * by refreshBindings, which rebuilds the list from Bindings.all(). learn waits for one key release
 * in a dialog and passes its code to editBinding, whose spinners use positions in Action.values()
 * as indices.
 */
package com.zalralio.track

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

/**
 * Botones del mando Bluetooth: aquí el usuario decide qué hace cada tecla, tanto de una
 * pulsación como mantenida.
 */
class RemoteActivity : Activity() {

    /**
     * Root column inside the ScrollView; note() appends here unless another parent is given.
     */
    private lateinit var content: LinearLayout
    /**
     * Assigned in onCreate; dispatchKeyEvent checks isInitialized before writing to it.
     */
    private lateinit var lastKeyTv: TextView
    // Lista de botones asignados: se redibuja cada vez que cambia algo.
    private lateinit var bindingsList: LinearLayout
    private fun dp(v: Float) = Ui.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = tr("Mando Bluetooth")
        actionBar?.setDisplayHomeAsUpEnabled(true)

        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16f), dp(8f), dp(16f), dp(24f))
        }
        // The ScrollView wraps content so the notes, rows and buttons can grow past the screen
        // height.
        setContentView(ScrollView(this).apply {
            Ui.fitSystemBars(this, false)
            setBackgroundColor(0xFF15171A.toInt())
            addView(content)
        })

        note(
            tr(
                "Empareja el mando en los ajustes de Bluetooth de Android. Tiene que " +
                "funcionar como teclado o mando de juego (HID). Pulsa aquí un botón del mando " +
                "para ver qué código envía."
            )
        )
        lastKeyTv = TextView(this).apply {
            text = tr("Último botón recibido: —")
            setTextColor(0xFFF2A000.toInt())
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(6f), 0, dp(6f))
        }
        content.addView(lastKeyTv)

        // La lista va en su propia caja para poder vaciarla y redibujarla sin tocar el resto.
        bindingsList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(bindingsList)
        // Must run after bindingsList is assigned, since refreshBindings reads that lateinit field
        // and would throw before it is set.
        refreshBindings()

        content.addView(Button(this).apply {
            text = tr("Asignar un botón del mando")
            setOnClickListener { learn() }
        })
        content.addView(Button(this).apply {
            text = tr("Restaurar botones por defecto")
            setOnClickListener {
                dialog().setMessage(tr("¿Restaurar la configuración de botones por defecto?"))
                    .setPositiveButton(tr("Restaurar")) { _, _ ->
                        Bindings.resetDefaults()
                        // Without this redraw the list would keep showing the rows from before the
                        // reset.
                        refreshBindings()
                    }
                    .setNegativeButton(tr("Cancelar"), null)
                    .show()
            }
        })
        // The 600 only fills the %s of the help text; nothing in this file reads it as a timing.
        note(
            tr(
                "Pulsación larga: mantener %s ms o más. Si un botón no tiene acción larga, al " +
                    "mantenerlo se repite el zoom.\n\nPor defecto: ↑ / Re Pág = zoom más · " +
                    "↓ / Av Pág = zoom menos · → = mapa con rumbo arriba · ← = mapa con el norte " +
                    "arriba · OK / Intro = centrar en mi posición.\n\nLos botones de RM Track se " +
                    "guardan aparte de los de RM Roadbook: el mismo mando puede hacer cosas " +
                    "distintas en cada app.",
                Bindings.LONG_PRESS_MS
            )
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow closes this screen.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    /** Muestra qué teclas llegan, para saber qué código emite exactamente cada botón. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only releases update the label, so a held key that repeats down events is shown once.
        // The isInitialized check covers a key arriving before onCreate has built the label.
        if (event.action == KeyEvent.ACTION_UP && ::lastKeyTv.isInitialized) {
            // event.device can be null, in which case "?" is shown as the device name.
            val device = event.device?.name ?: "?"
            lastKeyTv.text = tr(
                "Último botón recibido: %s (código %s) · %s",
                Bindings.keyName(event.keyCode), event.keyCode, device,
            )
        }
        // Returns the superclass result so keys keep their normal handling; this method only
        // observes them.
        return super.dispatchKeyEvent(event)
    }

    private fun dialog() = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)

    private fun refreshBindings() {
        // Clearing first means each call shows exactly what Bindings.all() returns, with no
        // leftover or duplicated rows.
        bindingsList.removeAllViews()
        val all = Bindings.all()
        if (all.isEmpty()) {
            // This note goes into bindingsList rather than content, so the next refresh removes it
            // along with the rows.
            note(tr("No hay botones asignados."), bindingsList)
        }
        for (b in all) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(4f), 0, dp(4f))
            }
            row.addView(TextView(this).apply {
                // The long line is left out when long is NONE; for example short ZOOM_IN with long
                // NONE shows only the key name and the short line.
                val longPart = if (b.long == Action.NONE) ""
                else tr("\n   larga: %s", b.long.label)
                text = tr("%s\n   corta: %s%s", Bindings.keyName(b.keyCode), b.short.label, longPart)
                setTextColor(0xFFECE9E3.toInt())
                textSize = 15f
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Button(this).apply {
                text = tr("Editar")
                // Each row's listeners capture that row's own keyCode.
                setOnClickListener { editBinding(b.keyCode) }
            })
            row.addView(Button(this).apply {
                text = "\u2715"
                // Removal and redraw go together so the deleted row disappears at once.
                setOnClickListener { Bindings.remove(b.keyCode); refreshBindings() }
            })
            bindingsList.addView(row)
        }
    }

    /** Espera una pulsación en el mando y, cuando llega, abre la configuración de ese botón. */
    private fun learn() {
        val prompt = TextView(this).apply {
            text = tr("Pulsa ahora el botón del mando que quieres configurar…")
            textSize = 18f
            setPadding(dp(20f), dp(20f), dp(20f), dp(20f))
        }
        val dlg = dialog().setTitle(tr("Asignar botón"))
            .setView(prompt)
            .setNegativeButton(tr("Cancelar"), null)
            .create()
        // Returning true consumes every key event, so the dialog's default key handling never
        // runs; on the first key release the dialog closes and that key code goes to editBinding.
        dlg.setOnKeyListener { d, code, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                d.dismiss()
                editBinding(code)
            }
            true
        }
        dlg.show()
    }

    /** Edita lo que hace un botón, en corta y mantenida. */
    private fun editBinding(code: Int) {
        // labels and actions share the order of Action.values(), so a spinner position is also an
        // index into actions.
        val actions = Action.values()
        val labels = actions.map { it.label }
        val existing = Bindings.get(code)
        // A key with no binding yet starts as short ZOOM_IN and long NONE.
        val shortSpinner = spinner(labels, actions, existing?.short ?: Action.ZOOM_IN)
        val longSpinner = spinner(labels, actions, existing?.long ?: Action.NONE)

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20f), dp(8f), dp(20f), 0)
            addView(TextView(this@RemoteActivity).apply { text = tr("Pulsación corta") })
            addView(shortSpinner)
            addView(TextView(this@RemoteActivity).apply {
                text = tr("Pulsación larga")
                setPadding(0, dp(12f), 0, 0)
            })
            addView(longSpinner)
        }
        // Saving builds a new Binding from both spinner positions, hands it to Bindings.put and
        // redraws; Cancel changes nothing.
        dialog().setTitle(tr("Botón %s", Bindings.keyName(code)))
            .setView(box)
            .setPositiveButton(tr("Guardar")) { _, _ ->
                Bindings.put(
                    Binding(
                        code,
                        actions[shortSpinner.selectedItemPosition],
                        actions[longSpinner.selectedItemPosition],
                    )
                )
                refreshBindings()
            }
            .setNegativeButton(tr("Cancelar"), null)
            .show()
    }

    private fun spinner(labels: List<String>, actions: Array<Action>, current: Action): Spinner =
        Spinner(this).apply {
            adapter = ArrayAdapter(
                this@RemoteActivity,
                android.R.layout.simple_spinner_dropdown_item,
                labels,
            )
            // Preselects current by its index in actions, which is the same position as its label
            // in the adapter.
            setSelection(actions.indexOf(current))
        }

    private fun note(t: String, parent: LinearLayout = content) {
        parent.addView(TextView(this).apply {
            text = t
            textSize = 14f
            setTextColor(0xFFA2A8B0.toInt())
            setPadding(0, dp(2f), 0, dp(4f))
        })
    }
}
