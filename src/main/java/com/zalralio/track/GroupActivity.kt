/*
 * Builds the group-safety screen and rebuilds it from scratch on every change, choosing one of
 * four states: a sign-in prompt, a pending invitation, no group yet, or the active group. The
 * state comes from GroupPrefs (group code, sharing flag) and GroupShare (server state, members,
 * alerts, own location). While the activity is resumed it registers a listener with GroupShare, so
 * any update there repaints the screen. Joining, creating and saving settings call the server
 * through Api.async and hand the reply to joined or GroupShare.onNewState. Picking compass
 * guidance stores the member in GroupShare.goTo and closes the screen with RESULT_OK.
 */
package com.zalralio.track

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * Seguridad en grupo: compartir o no tu posición, ver y guiarte a los
 * miembros, pedir ayuda y gestionar el grupo.
 *
 * Una invitación llega con el código en el extra [EXTRA_JOIN].
 * Sin cuenta no se entra.
 */
class GroupActivity : Activity() {

    /**
     * The only content container. render empties and refills it each time, so no view is ever
     * updated in place, and any view or text kept from a previous render is discarded.
     */
    private lateinit var box: LinearLayout

    /** Invitación (o código) que trae el Intent; la app pide el ingreso en vez
     *  de meterte a ciegas en otro grupo. */
    private var joinCode: String? = null

    /** Grupo recién creado: se muestra el aviso de invitar a los demás. */
    private var justCreated = false

    /**
     * Only builds the empty scroll container and reads the invitation. The first render happens in
     * onResume, which always runs after onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = tr("Seguridad en grupo")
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
        // Read once per activity instance. Clearing it later, after "Not now" or a successful
        // join, keeps render from showing the invitation again on later repaints.
        joinCode = intent.getStringExtra(EXTRA_JOIN)
    }

    /**
     * The Up arrow in the action bar just closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A single lambda instance is stored in a field so that onPause removes the same object
     * onResume added. The isFinishing check skips repaints that arrive after finish() was called.
     */
    private val listener: () -> Unit = { if (!isFinishing) render() }

    /**
     * Registers the listener before the first render so that no later GroupShare change is missed.
     * A refresh is requested only when already in a group, and its error is shown only if the
     * screen is still open.
     */
    override fun onResume() {
        super.onResume()
        GroupShare.listeners.add(listener)
        render()
        if (GroupShare.inGroup) {
            // Estado fresco para las posiciones.
            GroupShare.refresh { err -> if (err != null && !isFinishing) toast(err) }
        }
    }

    /**
     * Unregistering here stops repaints while the screen is hidden. onResume re-registers the
     * listener and repaints, so the screen is never stale when it comes back.
     */
    override fun onPause() {
        GroupShare.listeners.remove(listener)
        super.onPause()
    }

    /** Pinta la pantalla según el estado. Cada vuelta al grupo reconstruye la
     *  lista, así que cualquier cambio (SOS, ajustes) la pone al día sola. */
    private fun render() {
        gen++
        box.removeAllViews()
        // Copied into a local so that the null check smart-casts: joinCode is a mutable property
        // and cannot be narrowed directly.
        val invite = joinCode
        // The order of branches matters. Sign-in wins over everything. An invitation is shown only
        // when its code differs from the current group, so opening a link to your own group goes
        // straight to renderGroup.
        when {
            !Account.signedIn -> renderSignIn()
            invite != null && invite != GroupPrefs.code -> renderInvite(invite, GroupPrefs.code)
            GroupPrefs.code == null -> renderNoGroup()
            else -> renderGroup()
        }
    }

    /**
     * The shared explanation shown on the sign-in, invitation and no-group screens.
     */
    private fun intro(): TextView = Ui.note(
        this,
        tr("Comparte tu posición con tu grupo o tu asistencia mientras ruedas (cada 30 s, solo la última; se borra al dejar de compartir o a las 24 h) y pide ayuda si la necesitas. Si alguien se queda atrás, se para solo o se sale de la ruta, a los demás les salta un aviso que no se quita hasta pulsar «Enterado». Depende de la cobertura: no sustituye al 112.")
    )

    /**
     * joinCode is not cleared here, so after signing in and returning, onResume repaints and shows
     * the pending invitation.
     */
    private fun renderSignIn() {
        box.addView(Ui.heading(this, tr(if (joinCode != null) "Te han invitado a un grupo" else "Seguridad en grupo")))
        box.addView(intro())
        box.addView(Ui.note(this, tr("Para estar en un grupo hace falta entrar con tu cuenta de Roadbook Maker.")))
        box.addView(Ui.actionButton(this, tr("Entrar con mi cuenta")) {
            startActivity(Intent(this, AccountActivity::class.java))
        })
    }

    /** Te han invitado por enlace: pide confirmación antes de unirte. Si sales
     *  de otro grupo primero, avisa de ello para no liarte por sorpresa. */
    private fun renderInvite(invited: String, current: String?) {
        box.addView(Ui.heading(this, tr("Te han invitado a un grupo")))
        box.addView(Ui.note(this, tr("Código del grupo"), size = 13f))
        box.addView(Ui.heading(this, GroupShare.shownCode(invited), 26f))
        box.addView(intro())
        // current is non-null only when already in another group, because render calls this only
        // when the invitation differs from GroupPrefs.code.
        if (current != null) {
            box.addView(Ui.note(this, tr("Ahora estás en el grupo %s: al unirte a este, sales de él.", GroupShare.shownCode(current))))
        }
        box.addView(Ui.note(this, tr("Únete solo si conoces a quien te lo ha enviado: el grupo ve tu posición mientras la compartes.")))
        box.addView(Ui.actionButton(this, tr("Unirme a este grupo")) { join(invited) })
        // Drops the invitation for this activity instance only, then repaints into whichever state
        // follows (no group or the current group).
        box.addView(Ui.actionButton(this, tr("Ahora no"), primary = false) {
            joinCode = null
            render()
        })
    }

    /**
     * The current code is captured before the request, so the comparison in the callback is
     * against the group held at tap time. The old group is left only if the server returns a
     * different code; joined then stores the new one.
     */
    private fun join(c: String) {
        val previous = GroupPrefs.code
        Api.async({ Api.json("POST", "/api/app/grupos/$c/unirse") }) { r, err ->
            // Al unirte a uno nuevo sueltas el anterior (un grupo a la vez).
            if (r != null && previous != null && previous != r.getString("code")) GroupShare.leave()
            // On success, clearing joinCode stops the invitation from reappearing. Resetting
            // justCreated hides the "group created" prompt, which belongs only to groups created
            // on this screen.
            if (r != null) { joinCode = null; justCreated = false; toast(tr("Te has unido al grupo")) }
            // Both success and failure go through joined, which handles the error toast, the
            // stored code and the repaint.
            joined(r, err?.message)
        }
    }

    /** Sin grupo: crear (pista o carretera) o unirse con un código. */
    private fun renderNoGroup() {
        box.addView(Ui.heading(this, tr("Seguridad en grupo")))
        box.addView(intro())
        box.addView(Ui.sectionTitle(this, tr("Crear un grupo")))
        box.addView(Ui.row(
            this, tr("Pista / off-road"), tr("Aviso a 1,5 km del grupo o tras 5 min parado y solo")
        ) { create("pista") })
        box.addView(Ui.row(
            this, tr("Carretera"), tr("Aviso a 4 km del grupo o tras 5 min parado y solo")
        ) { create("carretera") })
        box.addView(Ui.sectionTitle(this, tr("Unirme con un código")))
        val code = EditText(this).apply {
            hint = tr("Código del grupo (ABCD-EFGH-JK)")
            textSize = 18f; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            setTextColor(0xFFECE9E3.toInt()); setHintTextColor(0xFFA2A8B0.toInt())
            layoutParams = Ui.block(this@GroupActivity, 8f)
        }
        box.addView(code)
        box.addView(Ui.actionButton(this, tr("Unirme"), primary = false) {
            // Input is normalised by cleanCode first. If nothing remains after cleaning, a toast
            // is shown and no request is sent.
            val c = GroupShare.cleanCode(code.text.toString())
            if (c.isEmpty()) { toast(tr("Escribe el código del grupo")); return@actionButton }
            join(c)
        })
        box.addView(Ui.note(
            this, tr("¿Te han enviado un enlace de invitación? Ábrelo en este móvil: la app se abre sola con el código.")
        ))
    }

    /**
     * kind is sent as the literal "pista" or "carretera". justCreated is set only when the server
     * replies, so the invite prompt appears on the first renderGroup after creation.
     */
    private fun create(kind: String) {
        Api.async({ Api.json("POST", "/api/app/grupos", JSONObject().put("kind", kind)) }) { r, err ->
            if (r != null) justCreated = true
            joined(r, err?.message)
        }
    }

    /**
     * If the screen is closing, only the group is kept: nothing is shown. A null reply shows the
     * error text, or a generic "Error" when there is none. The code is stored before render
     * because render's branches read GroupPrefs.code. The new state and polling are set up before
     * the repaint, so the group screen has data to show.
     */
    private fun joined(r: JSONObject?, err: String?) {
        if (r == null) { if (!isFinishing) toast(err ?: tr("Error")); return }
        GroupPrefs.code = r.getString("code")
        GroupShare.onNewState(r)
        GroupShare.startPolling()
        if (isFinishing) return
        askNotifications()
        render()
    }

    /** Con el grupo en marcha, pide el permiso de avisos si aún no lo tiene: sin
     *  él las notificaciones del grupo no llegan con el móvil bloqueado. Se
     *  puede rechazar sin más. */
    private fun askNotifications() {
        // The POST_NOTIFICATIONS runtime permission only exists from API 33. Below that there is
        // nothing to ask.
        if (Build.VERSION.SDK_INT < 33) return
        // If the permission is already granted, no dialog is shown, so repeated joins do not nag.
        if (checkSelfPermission(PERM_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        dialog().setTitle(tr("Avisos del grupo"))
            .setMessage(tr("Para que los avisos del grupo (alguien se queda atrás, se para solo o pide ayuda) te lleguen aunque tengas el móvil bloqueado, permite las notificaciones."))
            .setPositiveButton(tr("Continuar")) { _, _ ->
                requestPermissions(arrayOf(PERM_NOTIFICATIONS), 1)
            }
            .setNegativeButton(tr("Ahora no"), null)
            .show()
    }

    /** Pantalla del grupo ya creado: miembros + su posición, SOS, compartir y gestión. */
    private fun renderGroup() {
        // st can be null before the first server state arrives. The name then falls back to a
        // generic title, and the settings row further down is omitted.
        val st = GroupShare.state
        // render only gets here with a code, but the early return also narrows code to non-null
        // for the invite rows below.
        val code = GroupPrefs.code ?: return
        // A blank name from the server is treated like a missing one.
        val name = st?.optString("name")?.takeIf { it.isNotBlank() } ?: tr("Tu grupo")
        box.addView(Ui.heading(this, name))

        box.addView(Ui.row(
            this, tr("🆘 Pedir ayuda al grupo"), tr("Tu grupo ve el aviso y tu posición"), false
        ) { sos() })
        box.addView(Ui.row(
            this, tr(if (GroupPrefs.sharing) "Dejar de compartir mi posición" else "Compartir mi posición"),
            tr(if (GroupPrefs.sharing) "Ahora la compartes cada 30 s; se borra del servidor al momento"
               else "Cada 30 s, solo con tu grupo, mientras la app está abierta"), false
        ) {
            // Stopping goes through GroupShare.stop. Starting sets the flag first and then sends a
            // position at once instead of waiting for the 30 s cycle. The screen repaints
            // immediately with the new flag, before any server reply.
            if (GroupPrefs.sharing) GroupShare.stop()
            else { GroupPrefs.sharing = true; GroupShare.send { err -> if (err != null) toast(err) } }
            render()
        })

        // Posición propia, para distancias y rumbos hacia los demás.
        val mine = GroupShare.lastLocation

        // Avisos activos de los demás, con su detalle.
        box.addView(Ui.sectionTitle(this, tr("Avisos")))
        // Only other members' unresolved alerts are listed; your own alerts and resolved ones are
        // hidden.
        val open = GroupShare.alerts.filter { !it.mine && !it.resolved }
        if (open.isEmpty()) {
            box.addView(Ui.note(this, tr("Ningún aviso: todo el grupo va bien.")))
        } else {
            // The tap handler force-unwraps lat and lon after GroupAlerts.canGuide, so that check
            // must pass only when both coordinates are set.
            for (a in open) {
                box.addView(Ui.row(
                    this, GroupAlerts.title(a),
                    GroupAlerts.details(a, mine?.latitude, mine?.longitude).joinToString("\n")
                ) {
                    // Vamos a por quien dio el aviso: le guiamos.
                    if (GroupAlerts.canGuide(a)) reach(a.nick, a.lat!!, a.lon!!)
                })
            }
        }

        box.addView(Ui.sectionTitle(this, tr("Miembros")))
        // Your own entry is excluded. If nobody else is in the group, the hint to send the code
        // appears instead of the list.
        val others = GroupShare.members.filter { !it.me }
        if (others.isEmpty()) {
            box.addView(Ui.note(this, tr("Todavía no hay nadie más. Envía el código a tu grupo.")))
        }
        for (m in others) {
            // The position text has three cases. With both positions known, it shows distance,
            // heading and age. With only the member's position, it shows just the age. With no
            // member position, it shows the "not sharing" text. Age is truncated to whole minutes:
            // ageS 150 gives 150/60 = 2 min, and a missing age counts as 0.
            val where = if (m.lat != null && m.lon != null) {
                if (mine != null) {
                    // distanceM gives metres, which GroupAlerts.dist then formats for display. The
                    // heading goes from your position to the member.
                    val d = GroupAlerts.dist(GroupAlerts.distanceM(mine.latitude, mine.longitude, m.lat, m.lon))
                    val b = Ui.deg(GroupAlerts.bearingDeg(mine.latitude, mine.longitude, m.lat, m.lon))
                    tr("A %1\$s · CAP %2\$s · hace %3\$d min", d, b, (m.ageS ?: 0) / 60)
                } else tr("Posición de hace %d min", (m.ageS ?: 0) / 60)
            } else tr("Sin posición (no comparte)")
            // Tocar a un miembro con posición: guíate hacia él.
            box.addView(Ui.row(
                this, (if (m.sos) "🆘 " else "") + m.nick,
                where, m.lat != null
            ) { if (m.lat != null && m.lon != null) reach(m.nick, m.lat, m.lon) })
        }
        // The guidance hint appears only if at least one other member has a position to go to.
        if (others.any { it.lat != null }) {
            box.addView(Ui.note(
                this, tr("Toca a alguien para ir a por él: con la brújula del mapa o con Google Maps.")
            ))
        }

        box.addView(Ui.sectionTitle(this, tr("Invitar al grupo")))
        // Justo tras crear el grupo, anima a invitar a los demás.
        if (justCreated) {
            box.addView(Ui.note(
                this, tr("Grupo creado. Invita a los demás: con el enlace se unen con un toque."),
                color = 0xFFF2A000.toInt(), size = 16f
            ))
        }
        // The raw code is stored, but shownCode is what is displayed and copied. The invite link
        // is built from the raw code.
        box.addView(Ui.note(this, tr("Código del grupo"), size = 13f))
        box.addView(Ui.heading(this, GroupShare.shownCode(code), 26f))
        box.addView(Ui.row(this, "WhatsApp", tr("Envía el enlace para unirse")) {
            GroupInvite.share(this, code, GroupInvite.To.WHATSAPP)
        })
        box.addView(Ui.row(this, "Telegram", tr("Envía el enlace para unirse")) {
            GroupInvite.share(this, code, GroupInvite.To.TELEGRAM)
        })
        box.addView(Ui.row(this, tr("Copiar el enlace"), GroupInvite.url(code), false) {
            GroupInvite.copy(this, GroupInvite.url(code))
        })
        box.addView(Ui.row(this, tr("Copiar el código"), GroupShare.shownCode(code), false) {
            GroupInvite.copy(this, GroupShare.shownCode(code))
        })
        box.addView(Ui.row(this, tr("Otras apps…"), tr("SMS, correo, Signal…")) {
            GroupInvite.share(this, code, GroupInvite.To.OTHER)
        })
        // The final warning of the invite section. Anyone holding the code or link can join and
        // see positions.
        box.addView(Ui.note(this, tr("Compártelo solo con tu grupo: quien lo tenga ve vuestra posición.")))

        box.addView(Ui.sectionTitle(this, tr("Más opciones")))
        // The settings row appears only when the server state includes settings. The owner flag
        // inside that object decides whether tapping opens the editor or shows a toast. optInt
        // returns 0 for a missing sep_m or stop_min.
        val s = st?.optJSONObject("settings")
        if (s != null) box.addView(Ui.row(
            this, tr("Avisos del grupo"),
            GroupAlerts.settingsLabel(s.optString("kind"), s.optInt("sep_m"), s.optInt("stop_min"))
        ) {
            if (s.optBoolean("owner")) settings()
            else toast(tr("Solo quien creó el grupo puede cambiar sus avisos"))
        })
        // Leaves the group, clears the creation prompt and repaints straight away.
        box.addView(Ui.row(this, tr("Salir del grupo"), tr("Dejas de compartir y de ver al grupo"), false) {
            GroupShare.leave(); justCreated = false; render()
        })
    }

    /** "Ir a por X": elige cómo guiarse, con la brújula del mapa o con
     *  Google Maps. */
    private fun reach(nick: String, lat: Double, lon: Double) {
        // Item 0 hands off to the map compass and closes this screen. Any other item opens
        // external directions to the member's coordinates.
        dialog().setTitle(tr("Ir a por %s", nick))
            .setItems(arrayOf(
                tr("Con la brújula del mapa"),
                tr("Cómo llegar en Google Maps")
            )) { _, which ->
                if (which == 0) goTo(nick) else GroupInvite.openMaps(this, lat, lon)
            }
            .setNegativeButton(tr("Cancelar"), null)
            .show()
    }

    /** Deja el miembro en [GroupShare.goTo] para que la brújula del mapa
     *  apunte a él, y cierra con RESULT_OK. */
    private fun goTo(nick: String) {
        // Only the nickname is stored, not the coordinates. RESULT_OK tells the caller that a
        // target was picked.
        GroupShare.goTo = nick
        setResult(RESULT_OK)
        finish()
    }

    /**
     * This has two paths. If an alert is already active, the dialog offers to cancel it, which
     * clears GroupShare.alert, sends an update and repaints. Otherwise it asks before raising one.
     * Both dialogs offer the emergency dialer.
     */
    private fun sos() {
        if (GroupShare.alert) {
            // Ya se está pidiendo ayuda: el aviso se puede quitar.
            dialog().setTitle(tr("Ya estás pidiendo ayuda"))
                .setMessage(tr("Tu grupo verá 🆘 junto a tu nombre y tu posición. Si es una emergencia, llama al 112."))
                .setPositiveButton(tr("Quitar el aviso")) { _, _ ->
                    GroupShare.alert = false; GroupShare.send(); render()
                }
                .setNeutralButton(tr("Llamar al 112")) { _, _ ->
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))
                }
                .setNegativeButton(tr("Cerrar"), null)
                .show()
            return
        }
        dialog().setTitle(tr("¿Pedir ayuda a tu grupo?"))
            .setMessage(tr("Tu grupo verá 🆘 junto a tu nombre y tu posición. Si es una emergencia, llama al 112."))
            .setPositiveButton(tr("Pedir ayuda")) { _, _ ->
                GroupShare.sos { err -> toast(err ?: tr("Aviso enviado a tu grupo con tu posición")) }
                // The repaint runs right after the request starts, not when it finishes. The
                // callback only toasts the error or the confirmation.
                render()
            }
            .setNeutralButton(tr("Llamar al 112")) { _, _ ->
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))
            }
            .setNegativeButton(tr("Cancelar"), null)
            .show()
    }

    /**
     * The two presets send only kind. The custom option sends sep_m and/or stop_min. Nothing is
     * sent if the group code has gone.
     */
    private fun settings() {
        val code = GroupPrefs.code ?: return
        dialog().setTitle(tr("Avisos del grupo"))
            .setItems(arrayOf(
                tr("Pista / off-road: 1,5 km · 5 min"),
                tr("Carretera: 4 km · 5 min"),
                tr("A medida…")
            )) { _, which ->
                when (which) {
                    0 -> saveSettings(code, JSONObject().put("kind", "pista"))
                    1 -> saveSettings(code, JSONObject().put("kind", "carretera"))
                    else -> {
                        // 2 valores del grupo: distancia y minutos parado.
                        val form = LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(dp(20f), 0, dp(20f), 0)
                        }
                        val km = EditText(this).apply {
                            hint = tr("Distancia al grupo en km (0,3 a 20)")
                            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                        }
                        val min = EditText(this).apply {
                            hint = tr("Minutos parado y solo (2 a 30)")
                            inputType = InputType.TYPE_CLASS_NUMBER
                        }
                        form.addView(km); form.addView(min)
                        dialog().setTitle(tr("Avisos a medida")).setView(form)
                            .setPositiveButton(tr("Guardar")) { _, _ ->
                                val body = JSONObject()
                                // A comma is replaced by a dot so that Spanish decimals parse.
                                // Kilometres are turned into metres, rounded and clamped to
                                // 300–20000. For example, "1,25" gives 1250, "0,1" gives 100 and
                                // then 300, and "25" gives 20000. Minutes are clamped to 2–30, so
                                // "45" gives 30. A field that does not parse is left out, and if
                                // both are left out no request is made.
                                km.text.toString().replace(',', '.').toDoubleOrNull()
                                    ?.let { body.put("sep_m", (it * 1000).roundToInt().coerceIn(300, 20000)) }
                                min.text.toString().toIntOrNull()
                                    ?.let { body.put("stop_min", it.coerceIn(2, 30)) }
                                if (body.length() > 0) saveSettings(code, body)
                            }
                            .setNegativeButton(tr("Cancelar"), null)
                            .show()
                    }
                }
            }
            .setNegativeButton(tr("Cancelar"), null)
            .show()
    }

    /**
     * A successful reply goes to GroupShare.onNewState. Unlike joined, this method calls render
     * itself neither on success nor on failure; on failure it only shows a toast.
     */
    private fun saveSettings(code: String, body: JSONObject) {
        Api.async({ Api.json("POST", "/api/app/grupos/$code/ajustes", body) }) { r, err ->
            if (r != null) GroupShare.onNewState(r)
            else toast(err?.message ?: tr("Error"))
        }
    }

    /**
     * Converts dp to pixels for padding, using this activity's display.
     */
    private fun dp(v: Float) = Ui.dp(this, v)

    /**
     * Every message on this screen uses the long toast duration.
     */
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    /**
     * All dialogs here share the same Material alert theme.
     */
    private fun dialog() = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)

    /**
     * EXTRA_JOIN is the key read in onCreate. The permission name is used both for the check and
     * for the request in askNotifications.
     */
    companion object {
        /** Extra con la invitación entrante (código del grupo). */
        const val EXTRA_JOIN = "join"
        private const val PERM_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"
    }

    /** Sube a cada repintado. */
    private var gen = 0
}
