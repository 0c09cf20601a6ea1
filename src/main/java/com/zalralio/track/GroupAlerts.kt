/*
 * Decides which group alerts this phone should show, ring for or answer, and builds their texts,
 * invite links and map links, with no I/O of its own. Callers keep two maps from alert id to
 * level, one for dismissals and one for rings. They store these with pack and unpack, and trim
 * them with prune against the current alert list. pending and toRing compare those stored levels
 * with each alert's peak level, so an alert silenced at one level returns only when it escalates.
 * details combines dist with the local distance and bearing functions when this phone's own
 * position is known.
 */
package com.zalralio.track

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Modelo puro de los avisos de grupo: decide QUÉ se muestra y con qué tono, y
 * guarda por separado hasta qué escalón se ha descartado o avisado cada alerta.
 */
object GroupAlerts {

    /** Severidad: a mayor número, más serio. */
    enum class Kind(val key: String, val level: Int) {
        /**
         * pending sorts by these levels and the dismiss and ring maps store them, so SOS at 4
         * outranks everything; a new kind needs a level that fits this order and a branch in every
         * exhaustive when below.
         */
        SEPARADO("separado", 1), FUERA_RUTA("fuera_ruta", 2), PARADO("parado", 3), SOS("sos", 4);
        /**
         * Returns null for an unknown key instead of throwing.
         */
        companion object { fun of(key: String) = entries.firstOrNull { it.key == key } }
    }

    enum class Tone { RED, AMBER, GREEN }

    /**
     * The link pattern builds in this scheme; its code group allows 10 to 14 characters so that a
     * code written with hyphens, such as ABCD-EFGH-IJ, still matches before codeFromLink strips
     * them.
     */
    const val LINK_SCHEME = "roadbookmaker"
    /** ^https?://host/g/CODE$  o  roadbookmaker://grupo/CODE$ (trailing slash y
     *  query/hash tolerados). */
    private val LINK = Regex(
        """^(?:https?://[^/?#]+/g/|$LINK_SCHEME://grupo/)([A-Za-z0-9-]{10,14})/?(?:[?#].*)?$""")

    /**
     * Alertas que este móvil PUEDE levantar: no son suyas, no las ha abierto y
     * estrenan otro escalón. Sin resolver primero, luego la más grave y luego
     * la de mayor sinceS.
     */
    fun pending(alerts: List<Alert>, dismissed: Map<Long, Int>): List<Alert> =
        alerts.filter {
            // An id missing from the map counts as 0, so every new alert shows. One dismissed at 1
            // (SEPARADO) that now peaks at PARADO (3) gives 1 < 3 and shows again. The sort puts
            // false before true, so unresolved alerts come first, then higher level, then larger
            // sinceS.
            !it.mine && !it.seen && (dismissed[it.id] ?: 0) < it.level
        }.sortedWith(compareBy<Alert>({ it.resolved }, { -it.level }, { -it.sinceS }))

    /** De las pendientes, las que siguen sin resolver y aún no han sonado en su
     *  escalón actual. */
    fun toRing(pending: List<Alert>, rung: Map<Long, Int>): List<Alert> =
        pending.filter { !it.resolved && (rung[it.id] ?: 0) < it.level }

    /** La propia alerta con la que este móvil puede responder, o null. Un SOS
     *  propio no cuenta aquí. */
    fun mine(alerts: List<Alert>, dismissed: Map<Long, Int>): Alert? =
        alerts.firstOrNull {
            // Returns only the first match in list order; a dismissal stored at its current level
            // hides it until it escalates.
            it.mine && !it.resolved && it.kind != Kind.SOS && (dismissed[it.id] ?: 0) < it.level
        }

    fun tone(a: Alert): Tone = when {
        a.resolved -> Tone.GREEN
        // Uses the current kind, not the peak, so an alert that eases from PARADO back to SEPARADO
        // turns amber; only PARADO and SOS are red.
        a.kind.level >= Kind.PARADO.level -> Tone.RED
        else -> Tone.AMBER
    }

    // ── Textos ───────────────────────────────────────────────────────────

    fun title(a: Alert): String = when {
        // Leaving takes precedence over both the resolved and the active wording.
        a.left -> tr("%s ha dejado de compartir su posición", a.nick)
        a.resolved -> when (a.kind) {
            Kind.SOS -> tr("✓ %s ya no pide ayuda", a.nick)
            Kind.PARADO -> tr("✓ %s se ha puesto en marcha", a.nick)
            Kind.FUERA_RUTA -> tr("✓ %s ha vuelto a la ruta", a.nick)
            Kind.SEPARADO -> tr("✓ %s ha vuelto al grupo", a.nick)
        }
        else -> when (a.kind) {
            Kind.SOS -> tr("🆘 %s pide ayuda", a.nick)
            // A missing stoppedMin prints as 0 min.
            Kind.PARADO -> tr("🛑 %1\$s lleva %2\$d min parado y solo", a.nick, a.stoppedMin ?: 0)
            Kind.FUERA_RUTA -> tr("↪ %s se ha salido de la ruta", a.nick)
            Kind.SEPARADO -> when (a.where) {
                "behind" -> tr("⚠ %s se ha quedado atrás", a.nick)
                "ahead" -> tr("⚠ %s se ha adelantado al grupo", a.nick)
                else -> tr("⚠ %s se ha separado del grupo", a.nick)
            }
        }
    }

    /** Líneas de contexto de la alerta. */
    fun details(a: Alert, meLat: Double?, meLon: Double?): List<String> {
        val out = mutableListOf<String>()
        // The gap, off-track and "says it is fine" lines describe a live problem, so they are
        // skipped once the alert is resolved or its member has left.
        if (!a.resolved && !a.left) {
            if (a.ok) out.add(tr("Dice que está bien"))
            a.gapM?.let {
                out.add(if (a.along) tr("A %s del grupo, por la ruta", dist(it.toDouble()))
                        else tr("A %s del grupo, en línea recta", dist(it.toDouble())))
            }
            if (a.kind == Kind.FUERA_RUTA || a.offM != null)
                // Adds a line only when offM is present, whatever the kind.
                a.offM?.let { out.add(tr("A %s del track", dist(it.toDouble()))) }
        }

        val (lat, lon) = a.lat to a.lon
        // Distance and bearing need both positions; a member who has left gets no position lines.
        if (lat != null && lon != null && !a.left) {
            if (meLat != null && meLon != null) {
                val brg = String.format(L.locale, "%03d",
                    (bearingDeg(meLat, meLon, lat, lon).roundToInt() % 360))
                out.add(tr("Está a %1\$s de ti · CAP %2\$s°",
                    dist(distanceM(meLat, meLon, lat, lon)), brg))
            }
            // Posición ya vieja: mejor decirlo que fingir que es en vivo.
            a.ageS?.takeIf { it >= 120 }?.let {
                // Integer division truncates, so 150 s shows as 2 min.
                out.add(tr("Última posición hace %d min", it / 60))
            }
        }
        // Listed even for resolved or left alerts.
        if (a.seenBy.isNotEmpty()) out.add(tr("Visto por: %s", a.seenBy.joinToString(", ")))
        return out
    }

    /** Lo que el emisor ve de su propia alerta: no le están avisando, está enviando. */
    fun mineText(a: Alert): String = when (a.kind) {
        Kind.SOS -> tr("Tu grupo ha recibido tu petición de ayuda.")
        Kind.PARADO -> tr("Llevas %d min parado y lejos del grupo. ¿Estás bien?", a.stoppedMin ?: 0)
        Kind.FUERA_RUTA -> tr("Te has salido de la ruta (a %s del track). Tu grupo ya lo sabe.",
            dist((a.offM ?: 0).toDouble()))
        // Any where other than "behind" or "ahead", including null, gets the generic wording, and
        // a missing gap prints as 0 m.
        Kind.SEPARADO -> when (a.where) {
            "behind" -> tr("Te has quedado atrás: el grupo va %s por delante. Ya les hemos avisado.",
                dist((a.gapM ?: 0).toDouble()))
            "ahead" -> tr("Te has adelantado: el grupo va %s por detrás.",
                dist((a.gapM ?: 0).toDouble()))
            else -> tr("Te has separado del grupo (a %s). Ya les hemos avisado.",
                dist((a.gapM ?: 0).toDouble()))
        }
    }

    /**
     * The threshold is checked before rounding, so 999.6 prints as "1000 m", while 1234 prints as
     * 1.2 km with the locale's decimal separator.
     */
    fun dist(m: Double): String =
        if (m >= 1000) String.format(L.locale, "%.1f km", m / 1000)
        else "${m.roundToInt()} m"

    /**
     * Only "carretera" gets the road label; any other kind string, including an unknown one, gets
     * the track label.
     */
    fun settingsLabel(kind: String, sepM: Int, stopMin: Int): String =
        tr("%1\$s · separación %2\$s · parado %3\$d min",
            tr(if (kind == "carretera") "Carretera" else "Pista"), dist(sepM.toDouble()), stopMin)

    // ── Persistencia: mapa id → escalón como texto "id:nivel,id:nivel" ──

    fun pack(m: Map<Long, Int>): String = m.entries.joinToString(",") { "${it.key}:${it.value}" }

    /**
     * Reverses pack: "7:2,9:4" gives {7=2, 9=4}. Null or empty input gives an empty map, entries
     * without a colon or with non-numeric parts are dropped, and a repeated id keeps its last
     * value.
     */
    fun unpack(s: String?): Map<Long, Int> =
        (s ?: "").split(",").mapNotNull {
            val p = it.split(":")
            val id = p.getOrNull(0)?.toLongOrNull(); val lv = p.getOrNull(1)?.toIntOrNull()
            if (id != null && lv != null) id to lv else null
        }.toMap()

    /** Olvida las entradas de alertas que ya no están en la lista. */
    fun prune(m: Map<Long, Int>, alerts: List<Alert>): Map<Long, Int> {
        // Without this step, both maps would keep entries for ids that the alert list no longer
        // contains.
        val ids = alerts.map { it.id }.toSet()
        return m.filterKeys { it in ids }
    }

    // ── Invitación ──────────────────────────────────────────────────────

    /** https://host.example/g/<code> */
    fun inviteUrl(base: String, code: String): String = base.trimEnd('/') + "/g/" + code

    fun codeFromLink(link: String?): String? {
        // A null link, or one that doesn't match after trimming, gives null.
        val m = LINK.find(link?.trim() ?: return null) ?: return null
        // Solo letras y dígitos (fuera guiones); el código válido tiene CODE_LEN.
        return m.groupValues[1].uppercase()
            .filter { (it in 'A'..'Z') || (it in '0'..'9') }
            .takeIf { it.length == CODE_LEN }
    }

    /**
     * After uppercasing and dropping hyphens, the code must be exactly this long. "abcd-efgh-ij"
     * becomes ABCDEFGHIJ and is accepted, while a 12-character code with no hyphens matches the
     * pattern but is rejected here.
     */
    private const val CODE_LEN = 10

    /** Texto de invitación: la URL y el código partido en bloques de 4. */
    fun inviteText(code: String, url: String): String =
        tr("Únete a mi grupo de Roadbook Maker: avisos si alguien se queda atrás o pide ayuda.\n👉 %1\$s\nO en RM Roadbook / RM Track: Grupo → Unirme, con el código %2\$s",
            url, code.chunked(4).joinToString("-"))

    /** Ruta de Google Maps en coche hasta LAT,LON:
     *   - https://www.google.com/maps/dir/?api=1&destination=LAT,LON
     *   - dir_action=navigate → pide arrancar la navegación paso a paso. */
    fun mapsUrl(lat: Double, lon: Double): String =
        String.format(Locale.ROOT,
            "https://www.google.com/maps/dir/?api=1&destination=%.6f,%.6f&travelmode=driving&dir_action=navigate",
            lat, lon)

    /** Solo tiene sentido ir a buscar a quien a) NO es una de mis alertas propias,
     *  b) sigue activa y c) manda su posición. */
    fun canGuide(a: Alert): Boolean =
        !a.mine && !a.resolved && !a.left && a.lat != null && a.lon != null

    // ── Geodesia local ──────────────────────────────────────────────────

    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        // Haversine with a mean Earth radius: h is the squared sine of half the central angle, and
        // atan2 turns it into that angle, which is then scaled to metres.
        val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
            Math.sin(dLon / 2) * Math.sin(dLon / 2)
        return 2 * r * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h))
    }

    fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val la1 = Math.toRadians(lat1); val la2 = Math.toRadians(lat2)
        val dLon = Math.toRadians(lon2 - lon1)
        val y = Math.sin(dLon) * Math.cos(la2)
        val x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLon)
        // atan2 returns -180..180, and adding 360 before the modulo maps that to 0..360, so a
        // due-west result of -90 becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360
    }

    // Una alerta de un miembro del grupo; su escalón (`level`) es el de `peak`.
    class Alert(
        val id: Long,
        val nick: String,
        val mine: Boolean,
        val kind: Kind,
        val peak: Kind,
        val sinceS: Int,
        val resolved: Boolean,
        val left: Boolean,
        val ok: Boolean,
        val seen: Boolean,
        val seenBy: List<String>,
        val gapM: Int? = null,
        val where: String? = null,
        val along: Boolean = false,
        val offM: Int? = null,
        val stoppedMin: Int? = null,
        val lat: Double? = null,
        val lon: Double? = null,
        val ageS: Int? = null,
    ) {
        /**
         * The peak, not the current kind, drives dismissal and ringing, so an alert keeps its
         * highest level after it eases.
         */
        val level: Int get() = peak.level
    }
}
