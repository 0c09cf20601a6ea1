/*
 * Keeps the app's group-sharing state in one object. GPS fixes come in through onLocation and are
 * throttled, then posted by send. A main-thread poll fetches the group state through refresh, but
 * only while no position has gone out recently. Every server reply passes through onNewState,
 * which reparses members and alerts, updates GroupNotify and calls every listener. A 404 from
 * either request clears the local group through left, while leave and stop also tell the server.
 * GroupPrefs holds the code and the sharing flag, and init sets the context and GroupPrefs before
 * the first poll.
 */
package com.zalralio.track

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject

/**
 * Compartir ubicación con el grupo: publica la posición GPS y sondea el
 * estado del grupo (miembros y avisos) por la API de la app.
 */
object GroupShare {

    /**
     * Minimum gap between normal position posts; while the SOS is active, onLocation ignores it.
     */
    private const val EVERY_MS = 30_000L

    /**
     * Application context rather than an activity; while it is null, before init, notification
     * updates are skipped.
     */
    private var app: Context? = null
    /**
     * Both use SystemClock.elapsedRealtime, so wall-clock changes don't affect the throttles;
     * lastSent is set when a post starts and lastAsked when a poll fetches.
     */
    private var lastSent = 0L
    private var lastAsked = 0L

    /** Último estado devuelto por la API (JSON crudo). */
    var state: JSONObject? = null
        private set

    /**
     * Replaced together with members by onNewState and emptied by left.
     */
    var alerts: List<GroupAlerts.Alert> = emptyList()
        private set

    var members: List<Member> = emptyList()
        private set

    /** Destino elegido para el grupo. */
    var goTo: String? = null

    /** Posición GPS más reciente. */
    var lastLocation: Location? = null
        private set

    /** Se llaman cada vez que cambia el estado del grupo. */
    val listeners = LinkedHashSet<() -> Unit>()

    /** El SOS sigue activo. */
    var alert = false

    /** Datos de ruta que se mandan junto con la posición. */
    var trackInfo: TrackInfo? = null

    fun init(ctx: Context) {
        app = ctx.applicationContext
        GroupPrefs.init(ctx)
        startPolling()
    }

    fun startPolling() {
        // Safe to call repeatedly, and send calls it on every post: each run of poll first removes
        // its other pending copies, so only one 15 s cycle stays scheduled.
        main.post(poll)
    }

    /** Sondea el estado cada 15 s mientras haya grupo y sesión; solo pide
     *  si hace más de 45 s que no se manda posición y 30 s que no se pidió. */
    private val poll = object : Runnable {
        override fun run() {
            main.removeCallbacks(this)
            // Without a code or a session the runnable doesn't repost itself, so polling stops
            // until startPolling is called again.
            if (GroupPrefs.code != null && Account.signedIn) {
                val now = SystemClock.elapsedRealtime()
                // Example: last post 50 s ago and last fetch 40 s ago means a fetch; a post 20 s
                // ago means a skip, since that post's reply already went through onNewState.
                if (now - lastSent > 45_000L && now - lastAsked > 30_000L) {
                    lastAsked = now
                    refresh {}
                }
                main.postDelayed(this, 15_000L)
            }
        }
    }

    private val main: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    val inGroup: Boolean get() = GroupPrefs.code != null && Account.signedIn

    /** Pasa a mayúsculas y quita lo que no sea letra A-Z o dígito. */
    fun cleanCode(typed: String): String {
        val sb = StringBuilder()
        // Example: "ab-12 c" becomes "AB12C"; letters outside A–Z, such as Ñ, are dropped.
        for (ch in typed.uppercase()) {
            if (ch in 'A'..'Z' || ch in '0'..'9') sb.append(ch)
        }
        return sb.toString()
    }

    /** Parte el código en bloques de 4 caracteres separados por guiones. */
    fun shownCode(code: String): String = code.chunked(4).joinToString("-")

    /** Otro miembro del grupo (no uno mismo) con ese nick, si lo hay. */
    fun member(nick: String?): Member? = members.firstOrNull { !it.me && it.nick == nick }

    /** Con grupo y compartir activos, publica la posición como mucho cada
     *  30 s; con el SOS activo, en cada lectura. */
    fun onLocation(loc: Location) {
        lastLocation = loc
        if (!GroupPrefs.sharing || !inGroup) return
        val now = SystemClock.elapsedRealtime()
        // Example: last post 10 s ago with no SOS is skipped; with the SOS on, every fix is
        // posted.
        if (now - lastSent < EVERY_MS && !alert) return
        send(loc)
    }

    /**
     * Manda la posición al grupo con la info de ruta que ya tengas
     * (km por carretera, desvío…). Si el código ya no existe en el
     * servidor (404), se sale del grupo.
     */
    fun send(loc: Location? = lastLocation,
             done: ((String?) -> Unit)? = null) {
        // Without a group code this returns without calling done.
        val code = GroupPrefs.code ?: return
        if (loc == null) { done?.invoke(tr("Todavía no hay posición GPS")); return }
        // Set before the request and even if it later fails, so both throttles count from the
        // attempt.
        lastSent = SystemClock.elapsedRealtime()
        val body = JSONObject()
            .put("lat", loc.latitude).put("lon", loc.longitude)
            .put("alert", alert)
        if (loc.hasAccuracy()) body.put("acc_m", loc.accuracy)
        // Location speed is in m/s; 10 m/s becomes 36 km/h.
        if (loc.hasSpeed()) body.put("speed_kmh", loc.speed * 3.6)
        trackInfo?.let { ti ->
            body.put("km", ti.km).put("track_km", ti.trackKm).put("off_m", ti.offM)
        }
        // Restarts polling in case it had stopped, for example while no group was set.
        startPolling()
        // The reply is applied, a 404 clears the group, and done receives the error message or
        // null on success.
        Api.async({ Api.json("POST", "/api/app/grupos/$code/posicion", body) }) { r, e ->
            if (r != null) onNewState(r)
            if (e != null && e.status == 404) left()
            done?.invoke(e?.message)
        }
    }

    /** Pide el estado sin mandar posición. */
    fun refresh(done: (String?) -> Unit) {
        // Without a group, done is called at once with null, so callers see no error.
        val code = GroupPrefs.code ?: return done(null)
        Api.async({ Api.json("GET", "/api/app/grupos/$code") }) { r, e ->
            if (r != null) onNewState(r)
            if (e != null && e.status == 404) left()
            done(e?.message)
        }
    }

    fun onNewState(r: JSONObject) {
        state = r
        alerts = parseAlerts(r)
        members = parseMembers(r)
        app?.let { GroupNotify.update(it, alerts) }
        // Iterates over a copy so a listener may add or remove listeners while it is being called.
        for (l in listeners.toList()) l()
    }

    private fun left() {
        // El código ya no existe en el servidor: se olvida aquí también.
        GroupPrefs.code = null
        GroupPrefs.sharing = false
        state = null
        alerts = emptyList()
        members = emptyList()
        goTo = null
        app?.let { GroupNotify.update(it, alerts) }
        for (l in listeners.toList()) l()
    }

    fun leave() {
        val code = GroupPrefs.code ?: return
        // stop must run before left: it reads GroupPrefs.code to delete the position, and left
        // sets the code to null. The group DELETE uses the code captured above.
        stop()
        left()
        Api.async({ Api.json("DELETE", "/api/app/grupos/$code") }) { _, _ -> }
    }

    private fun parseMembers(r: JSONObject): List<Member> {
        // A missing array yields an empty list.
        val arr = r.optJSONArray("members") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            // JSONObject.isNull is also true for an absent key, so a missing or null lat, lon or
            // age_s becomes null rather than NaN or 0.
            Member(
                nick = m.optString("nick"),
                me = m.optBoolean("me"),
                sos = m.optBoolean("alert"),
                lat = if (m.isNull("lat")) null else m.optDouble("lat"),
                lon = if (m.isNull("lon")) null else m.optDouble("lon"),
                ageS = if (m.isNull("age_s")) null else m.optInt("age_s"),
            )
        }
    }

    fun parseAlerts(r: JSONObject): List<GroupAlerts.Alert> {
        val arr = r.optJSONArray("alerts") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val a = arr.getJSONObject(i)
            // Alerts with an unknown kind are dropped, which keeps the later !! on kind from
            // failing.
            GroupAlerts.Kind.of(a.optString("kind")) ?: return@mapNotNull null
            // A missing detail becomes an empty object, so the detail reads below yield null,
            // false or null-for-empty.
            val d = a.optJSONObject("detail") ?: JSONObject()
            val seen = a.optJSONArray("seen_by")
            GroupAlerts.Alert(
                id = a.getLong("id"),
                nick = a.optString("nick"),
                mine = a.optBoolean("mine"),
                kind = GroupAlerts.Kind.of(a.optString("kind"))!!,
                // Sin "peak", el pico es el tipo actual.
                peak = GroupAlerts.Kind.of(a.optString("peak"))
                    ?: GroupAlerts.Kind.of(a.optString("kind"))!!,
                sinceS = a.optInt("since_s"),
                resolved = a.optBoolean("resolved"),
                left = a.optBoolean("left"),
                ok = a.optBoolean("ok"),
                seen = a.optBoolean("seen"),
                seenBy = seen?.let { s -> (0 until s.length()).map { s.getString(it) } } ?: emptyList(),
                gapM = d.optIntIfPresent("gap_m"),
                where = d.optString("where").takeIf { it.isNotEmpty() },
                along = d.optBoolean("along"),
                offM = d.optIntIfPresent("off_m"),
                stoppedMin = d.optIntIfPresent("stopped_min"),
                lat = a.optDoubleIfPresent("lat"),
                lon = a.optDoubleIfPresent("lon"),
                ageS = a.optIntIfPresent("age_s"),
            )
        }
    }

    /**
     * Returns null for an absent or JSON-null key; any other value goes through optInt, so a
     * non-numeric one gives 0.
     */
    private fun JSONObject.optIntIfPresent(key: String): Int? =
        if (has(key) && !isNull(key)) optInt(key) else null
    private fun JSONObject.optDoubleIfPresent(key: String): Double? =
        if (has(key) && !isNull(key)) optDouble(key) else null

    /** Recuerda el nivel visto de este aviso: por debajo, deja de molestar. */
    fun ack(id: Long, level: Int) {
        val current = GroupAlerts.unpack(GroupPrefs.dismissed).toMutableMap()
        // Levels only rise: with 2 stored, ack with 1 keeps 2 and ack with 3 stores 3.
        current[id] = maxOf(current[id] ?: 0, level)
        GroupPrefs.dismissed = GroupAlerts.pack(current)
        // The notification and listeners update locally before the request, so the dismissal shows
        // even if the server call fails.
        app?.let { GroupNotify.update(it, alerts) }
        for (l in listeners.toList()) l()

        // Marca el aviso como visto en el servidor; los errores se ignoran.
        val code = GroupPrefs.code ?: return
        Api.async({ Api.json("POST", "/api/app/grupos/$code/avisos/$id/visto") }) { r, _ ->
            if (r != null) onNewState(r)
        }
    }

    /** "Estoy bien": da por visto el aviso propio y lo comunica al grupo. */
    fun imOk() {
        // If GroupAlerts.mine returns an alert, it is acked locally at its level before the
        // request is sent.
        val worst = GroupAlerts.mine(alerts, emptyMap())
        if (worst != null) ack(worst.id, worst.level)
        val code = GroupPrefs.code ?: return
        Api.async({ Api.json("POST", "/api/app/grupos/$code/estoy-bien") }) { r, _ ->
            if (r != null) onNewState(r)
        }
    }

    /** Botón SOS: activa compartir y la alerta, y manda la última posición. */
    fun sos(done: ((String?) -> Unit)? = null) {
        // With sharing on and alert true, onLocation posts every fix until stop; if there is no
        // fix yet, done gets the no-GPS message.
        GroupPrefs.sharing = true
        alert = true
        send(done = done)
    }

    /** Deja de compartir, quita el SOS y borra la posición en el servidor. */
    fun stop() {
        val code = GroupPrefs.code
        // The local flags are cleared even without a group; the result of the server DELETE is
        // ignored.
        GroupPrefs.sharing = false
        alert = false
        if (code != null) {
            Api.async({ Api.json("DELETE", "/api/app/grupos/$code/posicion") }) { _, _ -> }
        }
    }
}
