/*
 * Stand-in for the Roadbook Maker server API that Api.kt talks to: a small JDK HttpServer on
 * loopback keeping everything in memory. Sign-in is plain (the 6-digit code is printed on the
 * console and kept in codes instead of being emailed), the account's routes are the GPX files of
 * one folder, routing draws a straight line between the two points, and groups compute their
 * alerts (sos, separado, parado) from the positions their members post.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class Server(private val routesDir: File) {

    /** Error reply: Api.read shows [msg], sent as {"detail": {"message": msg}}. */
    private class Fail(val status: Int, val msg: String) : Exception(msg)

    private class Member(val email: String) {
        val nick = email.substringBefore('@')
        var lat: Double? = null
        var lon: Double? = null
        var at = 0L
        var sos = false
        // Where the member last was still, and since when: a move over STILL_M restarts it.
        var stillLat = 0.0
        var stillLon = 0.0
        var stillSince = 0L
    }

    private class Alert(val id: Long, val email: String, var kind: String, val since: Long) {
        var peak = kind
        var resolved = false
        var left = false
        var ok = false
        var ended = 0L
        var gapM: Int? = null
        var stoppedMin: Int? = null
        val seenBy = LinkedHashSet<String>()
        val open: Boolean get() = !resolved && !left
    }

    private class Group(val code: String, val owner: String, var kind: String) {
        var sepM = sepFor(kind)
        var stopMin = 5
        val members = LinkedHashMap<String, Member>()
        val alerts = mutableListOf<Alert>()
    }

    private var http: HttpServer? = null
    val port: Int get() = http?.address?.port ?: 0

    /** Último código de acceso de cada correo (email → código), el que se imprime. */
    val codes: Map<String, String> get() = synchronized(this) { HashMap(sentCodes) }
    private val sentCodes = HashMap<String, String>()
    private val wrong = HashMap<String, Int>()
    private val lockedUntil = HashMap<String, Long>()
    private val accounts = HashSet<String>()
    private val tokens = HashMap<String, String>()
    private val groups = HashMap<String, Group>()
    private var nextAlert = 1L
    private val random = SecureRandom()

    /** Time in ms; tests may replace it to move time forward. */
    var clock: () -> Long = System::currentTimeMillis

    fun start(port: Int = 0): Server {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        http = s
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun handle(ex: HttpExchange) {
        var type = "application/json; charset=utf-8"
        val (status, bytes) = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            when (val r = synchronized(this) { route(ex.requestMethod, ex.requestURI.path, body, ex) }) {
                is File -> { type = "application/gpx+xml"; 200 to r.readBytes() }
                else -> 200 to r.toString().toByteArray()
            }
        } catch (e: Fail) {
            val detail: Any = if (e.status == 401) e.msg else JSONObject().put("message", e.msg)
            e.status to JSONObject().put("detail", detail).toString().toByteArray()
        } catch (e: Exception) {
            400 to JSONObject().put("detail", "Petición no válida: ${e.message}").toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, body: JSONObject, ex: HttpExchange): Any {
        val p = path.trim('/').split('/')
        val call = "$method ${p.take(3).joinToString("/")}"
        if (call == "POST api/app/login" && p.size == 4 && p[3] == "codigo") return sendCode(body)
        if (call == "POST api/app/login" && p.size == 3) return login(body)
        val me = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()]
            ?: throw Fail(401, "Inicia sesión para continuar")
        if (call == "GET api/app/roadbooks" && p.size == 3) return JSONObject().put("roadbooks", JSONArray(roadbooks().map { it.second }))
        if (method == "GET" && p.size == 3 && p[0] == "api" && p[1] == "rutas")
            return roadbooks().firstOrNull { it.second.getString("gpx") == path }?.first
                ?: throw Fail(404, "No hay ninguna ruta con ese nombre")
        if (call == "POST api/app/ruta" && p.size == 3) return ruta(body)
        if (call == "POST api/app/grupos" && p.size == 3) return create(me, body.optString("kind", "pista"))
        if (p.size < 4 || p[0] != "api" || p[1] != "app" || p[2] != "grupos") throw Fail(404, "No existe $method $path")
        val code = p[3].uppercase()
        val rest = p.drop(4).joinToString("/")
        if (method == "POST" && rest == "unirse") {
            val g = groups[code] ?: throw Fail(404, "No hay ningún grupo con ese código")
            g.members.getOrPut(me) { Member(me) }
            return state(g, me)
        }
        val g = groups[code]?.takeIf { me in it.members } ?: throw Fail(404, "No estás en ese grupo (o ya no existe)")
        val m = g.members.getValue(me)
        val now = clock()
        when {
            method == "GET" && rest == "" -> {}
            method == "POST" && rest == "posicion" -> post(m, body, now)
            method == "DELETE" && rest == "posicion" -> unshare(g, m, now)
            method == "DELETE" && rest == "" -> {
                unshare(g, m, now)
                g.members.remove(me)
                if (g.members.isEmpty()) groups.remove(code)
                return JSONObject()
            }
            method == "POST" && p.size == 7 && p[4] == "avisos" && p[6] == "visto" ->
                g.alerts.firstOrNull { it.id == p[5].toLongOrNull() }?.seenBy?.add(me)
            method == "POST" && rest == "estoy-bien" -> g.alerts.filter { it.email == me && it.open }.forEach { it.ok = true }
            method == "POST" && rest == "ajustes" -> settings(g, me, body)
            else -> throw Fail(404, "No existe $method $path")
        }
        return state(g, me)
    }

    // ── Cuenta ──────────────────────────────────────────────────────────

    private fun email(body: JSONObject): String {
        val e = body.optString("email").trim().lowercase(Locale.ROOT)
        if (!Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(e)) throw Fail(400, "Escribe un correo válido")
        if ((lockedUntil[e] ?: 0L) > clock()) throw Fail(429, "Demasiados códigos equivocados. Espera un rato antes de volver a probar")
        return e
    }

    private fun sendCode(body: JSONObject): JSONObject {
        val e = email(body)
        val c = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000))
        sentCodes[e] = c
        wrong.remove(e)
        println("Código de acceso para $e: $c")
        return JSONObject().put("new", e !in accounts)
    }

    private fun login(body: JSONObject): JSONObject {
        val e = email(body)
        if (sentCodes[e] == null || sentCodes[e] != body.optString("code").trim()) {
            val n = (wrong[e] ?: 0) + 1
            wrong[e] = n
            // Al quinto fallo el código deja de valer y el correo queda bloqueado 10 min.
            if (n >= 5) {
                sentCodes.remove(e); wrong.remove(e); lockedUntil[e] = clock() + 10 * 60_000L
                throw Fail(429, "Demasiados códigos equivocados. Espera un rato antes de volver a probar")
            }
            throw Fail(400, "El código no es correcto")
        }
        sentCodes.remove(e); wrong.remove(e)
        accounts.add(e)
        val t = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[t] = e
        return JSONObject().put("token", t).put("email", e)
    }

    /** Each GPX file of the folder with its list item; name and length come from the file. */
    private fun roadbooks(): List<Pair<File, JSONObject>> =
        (routesDir.listFiles { f -> f.name.endsWith(".gpx") } ?: emptyArray()).sortedBy { it.name }.map { f ->
            val text = f.readText()
            val id = f.name.removeSuffix(".gpx").replace(Regex("[^A-Za-z0-9_-]"), "_").take(64)
            val pts = points(text)
            val m = (1 until pts.size).sumOf { dist(pts[it - 1].first, pts[it - 1].second, pts[it].first, pts[it].second) }
            f to JSONObject().put("id", id)
                .put("name", Regex("<(?:metadata|trk)>\\s*<name>\\s*([^<]*?)\\s*</name>").find(text)?.groupValues?.get(1) ?: id)
                .put("total_km", (m / 100).roundToInt() / 10.0)
                .put("entries", Regex("<wpt\\b").findAll(text).count())
                .put("updated_at", Instant.ofEpochMilli(f.lastModified()).toString())
                .put("gpx", "/api/rutas/$id.gpx")
        }

    private fun points(gpx: String): List<Pair<Double, Double>> =
        Regex("<trkpt\\b([^>]*)>").findAll(gpx).mapNotNull { t ->
            fun attr(n: String) = Regex("""\b$n\s*=\s*["']([-+0-9.eE]+)["']""").find(t.groupValues[1])?.groupValues?.get(1)?.toDoubleOrNull()
            val la = attr("lat"); val lo = attr("lon")
            if (la != null && lo != null) la to lo else null
        }.toList()

    // ── Ruta hasta un punto ─────────────────────────────────────────────

    /** A straight line from the start to the point, a vertex every 100 m or so. */
    private fun ruta(b: JSONObject): JSONObject {
        val (la, lo) = b.getDouble("lat") to b.getDouble("lon")
        val (tla, tlo) = b.getDouble("to_lat") to b.getDouble("to_lon")
        val kind = b.optString("kind", "offroad")
        val n = ceil(dist(la, lo, tla, tlo) / 100).toInt().coerceIn(1, 1500)
        val pts = (0..n).map { i -> (la + (tla - la) * i / n) to (lo + (tlo - lo) * i / n) }
        val length = (1..n).sumOf { dist(pts[it - 1].first, pts[it - 1].second, pts[it].first, pts[it].second) }
        val gpx = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"backend stand-in\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            .append("<trk><name>Ruta ").append(kind).append(' ').append(b.optString("level", "media")).append("</name><trkseg>\n")
        pts.forEach { gpx.append(String.format(Locale.ROOT, "<trkpt lat=\"%.6f\" lon=\"%.6f\"/>\n", it.first, it.second)) }
        gpx.append("</trkseg></trk>\n</gpx>\n")
        return JSONObject().put("gpx", gpx.toString()).put("length_m", length.roundToInt())
            .put("unpaved_m", if (kind == "offroad") length.roundToInt() else 0)
            .put("start_gap_m", 0).put("end_gap_m", 0)
    }

    // ── Grupos ──────────────────────────────────────────────────────────

    private fun create(me: String, kind: String): JSONObject {
        if (kind != "pista" && kind != "carretera") throw Fail(400, "Tipo de grupo desconocido: $kind")
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do code = (1..10).map { abc[random.nextInt(abc.length)] }.joinToString("") while (code in groups)
        val g = Group(code, me, kind)
        g.members[me] = Member(me)
        groups[code] = g
        return state(g, me)
    }

    private fun settings(g: Group, me: String, b: JSONObject) {
        if (me != g.owner) throw Fail(403, "Solo quien creó el grupo puede cambiar sus avisos")
        if (b.has("kind")) {
            val k = b.getString("kind")
            if (k != "pista" && k != "carretera") throw Fail(400, "Tipo de grupo desconocido: $k")
            g.kind = k; g.sepM = sepFor(k); g.stopMin = 5
        }
        if (b.has("sep_m")) g.sepM = b.getInt("sep_m").coerceIn(300, 20000)
        if (b.has("stop_min")) g.stopMin = b.getInt("stop_min").coerceIn(2, 30)
    }

    private fun post(m: Member, b: JSONObject, now: Long) {
        val la = b.getDouble("lat"); val lo = b.getDouble("lon")
        if (m.lat == null || dist(m.stillLat, m.stillLon, la, lo) > STILL_M) {
            m.stillLat = la; m.stillLon = lo; m.stillSince = now
        }
        m.lat = la; m.lon = lo; m.at = now
        m.sos = b.optBoolean("alert")
    }

    /** The member stops sharing: position gone, its open alerts marked as left. */
    private fun unshare(g: Group, m: Member, now: Long) {
        m.lat = null; m.lon = null; m.sos = false
        g.alerts.filter { it.email == m.email && it.open }.forEach { it.left = true; it.ended = now }
    }

    /** Brings each sharing member's alert up to date with the positions posted so far. */
    private fun evaluate(g: Group, now: Long) {
        g.alerts.removeAll { !it.open && now - it.ended > KEEP_MS }
        for (m in g.members.values) {
            val la = m.lat ?: continue
            val lo = m.lon ?: continue
            val gap = g.members.values.filter { it !== m && it.lat != null }
                .minOfOrNull { dist(la, lo, it.lat!!, it.lon!!) }
            val alone = gap == null || gap > g.sepM
            val stopped = ((now - m.stillSince) / 60_000L).toInt()
            val kind = when {
                m.sos -> "sos"
                alone && stopped >= g.stopMin -> "parado"
                gap != null && gap > g.sepM -> "separado"
                else -> null
            }
            val open = g.alerts.firstOrNull { it.email == m.email && it.open }
            if (kind == null) {
                open?.apply { resolved = true; ended = now }
                continue
            }
            val a = open ?: Alert(nextAlert++, m.email, kind, now).also { g.alerts.add(it) }
            a.kind = kind
            if (LEVELS.indexOf(kind) > LEVELS.indexOf(a.peak)) { a.peak = kind; a.seenBy.clear() }
            a.gapM = gap?.roundToInt()
            a.stoppedMin = if (kind == "parado") stopped else null
        }
    }

    private fun state(g: Group, me: String): JSONObject {
        val now = clock()
        evaluate(g, now)
        val nick = { e: String -> g.members[e]?.nick ?: e.substringBefore('@') }
        fun age(m: Member?) = if (m?.lat != null) ((now - m.at) / 1000).toInt() else null
        val members = g.members.values.map { m ->
            JSONObject().put("nick", m.nick).put("me", m.email == me).put("alert", m.sos)
                .put("lat", m.lat).put("lon", m.lon).put("age_s", age(m))
        }
        val alerts = g.alerts.map { a ->
            val m = g.members[a.email]
            JSONObject().put("id", a.id).put("nick", nick(a.email)).put("mine", a.email == me)
                .put("kind", a.kind).put("peak", a.peak).put("since_s", ((now - a.since) / 1000).toInt())
                .put("resolved", a.resolved).put("left", a.left).put("ok", a.ok)
                .put("seen", me in a.seenBy).put("seen_by", JSONArray(a.seenBy.map(nick)))
                .put("detail", JSONObject().put("gap_m", a.gapM).put("stopped_min", a.stoppedMin))
                .put("lat", m?.lat).put("lon", m?.lon).put("age_s", age(m))
        }
        return JSONObject().put("code", g.code).put("name", "Grupo de " + nick(g.owner))
            .put("members", JSONArray(members)).put("alerts", JSONArray(alerts))
            .put("settings", JSONObject().put("kind", g.kind).put("sep_m", g.sepM)
                .put("stop_min", g.stopMin).put("owner", g.owner == me))
    }

    companion object {
        /** A member who stays within this many metres counts as stopped. */
        const val STILL_M = 30.0
        /** Resolved and left alerts stay listed this long. */
        const val KEEP_MS = 15 * 60_000L
        private val LEVELS = listOf("separado", "fuera_ruta", "parado", "sos")

        private fun sepFor(kind: String) = if (kind == "carretera") 4000 else 1500

        /** Haversine distance in metres. */
        fun dist(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
            val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) *
                Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
            return 2 * 6_371_000.0 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h))
        }
    }
}

/** Arguments: port (8080) and routes folder (stubs/backend/routes). */
fun main(args: Array<String>) {
    val dir = File(args.getOrElse(1) { "stubs/backend/routes" })
    val s = Server(dir).start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Servidor de pruebas en http://127.0.0.1:${s.port} (rutas: ${dir.absolutePath})")
    println("Arranca la app con -Dtrack.api=http://127.0.0.1:${s.port}")
}
