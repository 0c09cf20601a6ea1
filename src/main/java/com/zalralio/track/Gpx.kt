/*
 * Turns GPX text into a Track by scanning the relevant tags with regular expressions in a single
 * pass. Each kind of point is collected into parallel latitude and longitude lists, while segment
 * starts, waypoint names and the first track or route name are noted along the way. Afterwards one
 * source list is chosen and consecutive duplicates are dropped, keeping the segment-break flags.
 * Vin points are then taken from named waypoints.
 */
package com.zalralio.track

/**
 * Lector de GPX tolerante basado en expresiones regulares (sin parser XML).
 *
 * Tolerancia:
 *  • Etiquetas con o sin prefijo de espacio de nombres.
 *  • Usa los <trkpt>; si no hay al menos dos, los <rtept>; si tampoco, los <wpt>.
 *  • Descarta coordenadas no numéricas o fuera de rango.
 *  • Quita puntos consecutivos repetidos.
 */
object Gpx {

    // Etiquetas de interés: apertura, cierre o autocerradas
    private val TAG =
        Regex("""<(/?)(?:[A-Za-z0-9_]+:)?(trkseg|trk|rte|trkpt|rtept|wpt|name)\b([^>]*?)(/?)>""")
    // Atributos lat/lon de un punto
    private val LAT = Regex("""\blat\s*=\s*["']([-+0-9.eE]+)["']""")
    private val LON = Regex("""\blon\s*=\s*["']([-+0-9.eE]+)["']""")

    /** Nombre de waypoint "<N> <distancia>" que marca un punto Vin. */
    private val VIN_NAME = Regex("""\s*(\d{1,4})\s+(\d+(?:[.,]\d+)?)\s*""")

    fun parse(text: String): Track? {
        var la = ArrayList<Double>(); var lo = ArrayList<Double>()
        var trkBreaks = HashSet<Int>()          // último <trkpt> antes de cada <trk>/<trkseg> nuevo

        var ra = ArrayList<Double>(); var rb = ArrayList<Double>()
        var rteBreaks = HashSet<Int>()          // último <rtept> antes de cada <rte> nuevo

        var wa = ArrayList<Double>(); var wb = ArrayList<Double>(); var wName = HashMap<Int, String>()
        var pendW: Int? = null                  // índice del <wpt> abierto cuyo <name> se espera
        var trkBaseName: String? = null
        // This counts open <trk> and <rte> levels; a name can become the base name only while the
        // count is above zero.
        var trkDepth = 0

        // TAG groups are: 1 the closing slash, 2 the bare tag name, 3 the attributes and 4 the
        // self-closing slash. The \b makes <trkpt> match as trkpt rather than trk.
        for (m in TAG.findAll(text)) {
            val closing = m.groupValues[1] == "/"
            val tag = m.groupValues[2]
            val attrs = m.groupValues[3]

            when (tag) {
                "trkseg", "trk" -> if (!closing && la.isNotEmpty()) trkBreaks.add(la.size - 1)
                "rte"  -> if (!closing && ra.isNotEmpty()) rteBreaks.add(ra.size - 1)
                "wpt"  -> if (closing) pendW = null
                "name" -> if (!closing) {
                    // The name text runs up to the next '<' (past a CDATA section, which unesc
                    // strips) and is empty when no '<' follows.
                    val cdata = text.startsWith("<![CDATA[", m.range.last + 1)
                    val end = if (cdata) text.indexOf("]]>", m.range.last + 1).let { if (it < 0) -1 else it + 3 }
                        else text.indexOf('<', m.range.last + 1)
                    val raw = if (end > m.range.last) text.substring(m.range.last + 1, end).trim() else ""
                    val cand = raw.unesc()
                    when {
                        // Inside an open waypoint, the name always belongs to that waypoint;
                        // otherwise only the first non-empty name inside a track or route is kept.
                        pendW != null -> wName[pendW!!] = cand       // name dentro de un <wpt>
                        trkBaseName == null && trkDepth > 0 && cand.isNotEmpty() -> trkBaseName = cand
                    }
                }
            }
            if (tag == "trk" || tag == "rte") {
                // A self-closing <trk/> or <rte/> never opens a level, and closing tags cannot
                // push the depth below zero.
                if (!closing && m.groupValues[4] != "/") trkDepth++
                else if (closing) trkDepth = maxOf(0, trkDepth - 1)
            }

            if (closing) continue
            when (tag) {
                "trkpt", "rtept", "wpt" -> {
                    // A missing or unparsable lat or lon skips just that point.
                    val lat = LAT.find(attrs)?.groupValues?.get(1)?.toDoubleOrNull() ?: continue
                    val lon = LON.find(attrs)?.groupValues?.get(1)?.toDoubleOrNull() ?: continue
                    if (lat < -90 || lat > 90 || lon < -180 || lon > 180) continue   // basura fuera de rango
                    when (tag) {
                        "trkpt" -> { la.add(lat); lo.add(lon) }
                        "rtept" -> { ra.add(lat); rb.add(lon) }
                        else -> { wa.add(lat); wb.add(lon)
                            // Only a waypoint with a separate closing tag can own a following
                            // <name>.
                            pendW = if (m.groupValues[4] == "/") null else wa.size - 1 }
                    }
                }
            }
        }

        // The fallback order is tracks with at least two points, then routes with two, then
        // waypoints, which carry no segment breaks.
        val useTrk = la.size >= 2
        val useRte = !useTrk && ra.size >= 2
        val srcLat = when { useTrk -> la; useRte -> ra; else -> wa }
        val srcLon = when { useTrk -> lo; useRte -> rb; else -> wb }
        val srcBreaks = when { useTrk -> trkBreaks; useRte -> rteBreaks; else -> HashSet() }
        if (srcLat.size < 2) return null                                   // sin ruta dibujable

        // Quita puntos consecutivos iguales, conservando la marca de corte de segmento.
        val oa = ArrayList<Double>(); val ob = ArrayList<Double>(); val ow = ArrayList<Boolean>()
        for (i in srcLat.indices) {
            if (oa.isNotEmpty() && oa.last() == srcLat[i] && ob.last() == srcLon[i]) {
                // When a duplicate is dropped, its break flag moves onto the identical point
                // already kept; for example, A, B, B, C with a break at the second B becomes A,
                // B(break), C.
                if (i in srcBreaks) ow[ow.size - 1] = true
                continue
            }
            oa.add(srcLat[i]); ob.add(srcLon[i]); ow.add(i in srcBreaks)
        }
        if (oa.size < 2) return null

        // Si la ruta no sale de los waypoints, los que se llaman "<N> <distancia>" son puntos Vin;
        // con N repetido gana el primero.
        var vins: List<VinPoint> = emptyList()
        // This is a reference comparison: Vin points are read only when the line did not come from
        // waypoints.
        if (srcLat !== wa) {
            // For each number, the first waypoint in document order wins, and the result is then
            // sorted by number.
            val used = HashSet<Int>()
            vins = wa.indices
                .mapNotNull { i ->
                    val nm = wName[i] ?: return@mapNotNull null
                    val mc = VIN_NAME.matchEntire(nm) ?: return@mapNotNull null
                    val n = mc.groupValues[1].toInt()
                    // Comma decimals are accepted, so the name "12 3,5" gives n 12 and a distance
                    // of 3.5.
                    val d = mc.groupValues[2].replace(',', '.').toDoubleOrNull() ?: return@mapNotNull null
                    VinPoint(n, d, wa[i], wb[i])
                }
                .filter { used.add(it.n) }
                .sortedBy { it.n }
        }

        return Track(oa.toDoubleArray(), ob.toDoubleArray(), ow.toBooleanArray(), trkBaseName, vins)
    }

    /**
     * CDATA markers are stripped, and &amp; is replaced last, so &amp;lt; ends up as &lt; rather
     * than <.
     */
    private fun String.unesc(): String = this
        .replace("<![CDATA[", "").replace("]]>", "")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")
}
