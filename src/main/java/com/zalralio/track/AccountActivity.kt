/*
 * The account screen, built in code and rebuilt by render on every change. Signed out it asks for
 * the email, has the server email a code and signs in with it (with the terms checkbox for a new
 * account). Signed in it lists the account's routes (cached list first, then Routes.sync), offers
 * sync and sign-out, and a tapped route closes the screen with RESULT_OK and extras "gpx" and
 * "name" once its GPX is on the phone.
 */
package com.zalralio.track

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.zalralio.track.RoutesLogic.Item
import java.io.File

/** Mi cuenta: entrar con un código por email y ver las rutas guardadas en la web. */
class AccountActivity : Activity() {

    private lateinit var box: LinearLayout

    // The fields live across renders, so what was typed stays when the screen is rebuilt.
    private lateinit var emailField: EditText
    private lateinit var codeField: EditText
    private lateinit var terms: CheckBox

    /** Email al que se envió el código, o null si aún no se ha pedido. */
    private var sentTo: String? = null
    /** El servidor dijo que la cuenta es nueva: hay que aceptar los términos. */
    private var isNew = false

    private var items: List<Item> = emptyList()
    private var syncing = false
    /** Texto de estado bajo «Mis rutas» (sincronización o descarga). */
    private var status: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = tr("Mi cuenta · Mis rutas")
        actionBar?.setDisplayHomeAsUpEnabled(true)
        box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16f), dp(14f), dp(16f), dp(28f))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(0xFF15171A.toInt())
            addView(box)
            Ui.fitSystemBars(this, false)
        })
        emailField = field(tr("tu@email.com"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        codeField = field(tr("Código de 6 cifras"), InputType.TYPE_CLASS_NUMBER)
        terms = CheckBox(this).apply {
            text = Html.fromHtml(tr("Acepto los <a href=\"%s/legal/terminos\">términos</a> y la <a href=\"%s/legal/privacidad\">política de privacidad</a> y tengo 14 años o más", Api.BASE, Api.BASE), Html.FROM_HTML_MODE_LEGACY)
            movementMethod = LinkMovementMethod.getInstance()
            setTextColor(0xFFECE9E3.toInt())
        }
        if (Account.signedIn) showRoutes() else render()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    private fun render() {
        box.removeAllViews()
        if (Account.signedIn) renderAccount() else renderSignIn()
    }

    private fun renderSignIn() {
        box.addView(Ui.heading(this, tr("Entra con tu cuenta de Roadbook Maker")))
        box.addView(Ui.note(this, tr("Tendrás aquí las rutas que guardas en la web (roadbookmaker.com → «Guardar en mi cuenta»), también sin conexión una vez descargadas. Sin contraseña: te enviamos un código por email.")))
        box.addView(emailField)
        box.addView(Ui.actionButton(this, tr("Enviarme el código"), primary = sentTo == null) { sendCode() })
        sentTo?.let { email ->
            box.addView(Ui.note(this, tr("Te hemos enviado un código a %s (mira también en spam)", email)))
            box.addView(codeField)
            if (isNew) {
                box.addView(Ui.note(this, tr("Es tu primera vez: acepta los términos para crear la cuenta")))
                box.addView(terms)
            }
            box.addView(Ui.actionButton(this, tr("Entrar")) { signIn(email) })
        }
        box.addView(Ui.note(this, tr("Sin cuenta la app funciona igual: carga un GPX con el botón GPX del mapa.")))
    }

    private fun sendCode() {
        val email = emailField.text.toString().trim()
        if (email.isEmpty()) { toast(tr("Escribe tu email")); return }
        Account.sendCode(email) { new, err ->
            if (isFinishing) return@sendCode
            if (new == null) { toast(err ?: tr("No se pudo entrar")); return@sendCode }
            sentTo = email
            isNew = new
            render()
        }
    }

    private fun signIn(email: String) {
        if (isNew && !terms.isChecked) { toast(tr("Tienes que aceptar los términos para crear la cuenta")); return }
        Account.signIn(email, codeField.text.toString().trim()) { err ->
            if (isFinishing) return@signIn
            if (err != null) toast(err) else showRoutes()
        }
    }

    /** Lista guardada al momento y, detrás, la sincronización con la cuenta. */
    private fun showRoutes() {
        items = Routes.cached(this)
        sync()
    }

    private fun sync() {
        syncing = true
        status = tr("Sincronizando con tu cuenta…")
        render()
        Routes.sync(this) { added, list, err ->
            if (isFinishing) return@sync
            syncing = false
            if (list != null) items = list
            status = when {
                list == null -> tr("Sin conexión con Roadbook Maker: se ven las rutas ya descargadas.")
                err != null -> tr("No se pudieron descargar todas las rutas: %s", err)
                added > 0 -> tr("%s %s. Todo al día.", added, tr(if (added == 1) "ruta descargada" else "rutas descargadas"))
                else -> tr("Todo al día.")
            }
            // A 401 during sync has already signed out, so render shows the sign-in form.
            render()
        }
    }

    private fun renderAccount() {
        box.addView(Ui.note(this, tr("Has entrado como"), size = 13f))
        box.addView(Ui.heading(this, Account.email ?: tr("tu cuenta")))
        box.addView(Ui.sectionTitle(this, tr("Mis rutas")))
        status?.let { box.addView(Ui.note(this, it)) }
        val index = Routes.index(this)
        val onDisk = Routes.onDisk(this)
        if (items.isEmpty()) {
            box.addView(Ui.note(this, tr(if (syncing) "Buscando tus rutas…" else "Todavía no tienes rutas guardadas. En la web (roadbookmaker.com), genera un roadbook y pulsa «Guardar en mi cuenta»: aparecerá aquí.")))
        }
        for (r in items) {
            box.addView(Ui.row(this, r.name, RoutesLogic.subtitle(r, RoutesLogic.isCurrent(r, index, onDisk), r.id in onDisk)) { open(r) })
        }
        box.addView(Ui.actionButton(this, tr(if (syncing) "Sincronizando…" else "Sincronizar ahora"), primary = false) {
            if (!syncing) sync()
        })
        box.addView(Ui.sectionTitle(this, tr("Tu cuenta")))
        box.addView(Ui.row(this, tr("Cerrar sesión"), tr("En este móvil; las rutas de la cuenta se quitan de él"), false) {
            Account.signOut(this)
            items = emptyList(); status = null; sentTo = null
            render()
        })
    }

    /** Se asegura de tener el GPX en el móvil y lo devuelve al mapa. */
    private fun open(r: Item) {
        val file = Routes.gpxFile(this, r.id)
        if (RoutesLogic.isCurrent(r, Routes.index(this), Routes.onDisk(this))) return finishWith(file, r)
        status = tr("Descargando «%s»…", r.name)
        render()
        Routes.download(this, r) { err ->
            if (isFinishing) return@download
            when {
                err == null -> finishWith(file, r)
                file.exists() -> {
                    toast(tr("No se pudo descargar la versión nueva: se abre la que hay en el móvil"))
                    finishWith(file, r)
                }
                else -> { status = tr("No se pudo descargar: %s", err); render() }
            }
        }
    }

    private fun finishWith(file: File, r: Item) {
        setResult(RESULT_OK, Intent().putExtra("gpx", file.absolutePath).putExtra("name", r.name))
        finish()
    }

    private fun field(hintText: String, type: Int) = EditText(this).apply {
        hint = hintText
        textSize = 18f; inputType = type
        setTextColor(0xFFECE9E3.toInt()); setHintTextColor(0xFFA2A8B0.toInt())
        layoutParams = Ui.block(this@AccountActivity, 8f)
    }

    private fun dp(v: Float) = Ui.dp(this, v)

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
