/*
 * Builds the map's drawing layers and feeds them data. install must run first on a Style: it
 * registers three icon bitmaps, five sources with no data, and the layers that read them, bottom
 * to top. setTrack, setPosition and setMembers then replace a source's whole contents, and each
 * returns without drawing if its sources are absent, for example before install. Layers style
 * themselves from per-feature properties (c, r, o, nick, icon, rot) that the setters attach, so
 * those names must match on both sides.
 */
package com.zalralio.track

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.MultiLineString
import org.maplibre.geojson.Point

/**
 * Estilo de mapa y capas GeoJSON. Por defecto, Liberty de OpenFreeMap.
 */
object MapStyle {
    const val STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"
    /**
     * Style JSON with no sources and a single background layer, which draws a flat colour and no
     * tiles.
     */
    const val EMPTY_STYLE = """{"version":8,"name":"Sin mapa","sources":{},"layers":[{"id":"bg","type":"background","paint":{"background-color":"#e9e5dc"}}]}"""

    /**
     * Hex colour strings. END and ACCENT also colour group markers by level in setMembers, and
     * ACCENT fills both position icons.
     */
    const val BLUE = "#2f7cf6"      // track
    const val CASING = "#08142e"
    const val ACCENT = "#f2a000"    // orientación propia + línea a destino
    const val START = "#2bb673"
    const val END = "#e5483b"

    /**
     * install creates the sources under these ids and the setters look them up by the same ids.
     * Renaming only one side makes the setters return without drawing.
     */
    private const val SRC_TRACK = "rm-track"
    private const val SRC_ENDS = "rm-ends"
    private const val SRC_AIM = "rm-aim"
    private const val SRC_GROUP = "rm-group"
    private const val SRC_ME = "rm-me"

    /**
     * Registra en el estilo las imágenes, las fuentes y las capas.
     * @param ctx contexto para la densidad (tamaño de las imágenes).
     */
    fun install(ctx: Context, style: Style) {
        // Density scales the icon bitmaps to a similar on-screen size; at density 2 the chevron is
        // 28 px square, the arrow 80 px and the dot 48 px.
        val dens = ctx.resources.displayMetrics.density
        style.addImage("rm-chevron", chevron(dens))
        style.addImage("rm-me-arrow", meArrow(dens))
        style.addImage("rm-me-dot", meDot(dens))

        for (id in listOf(SRC_TRACK, SRC_ENDS, SRC_AIM, SRC_GROUP, SRC_ME)) {
            style.addSource(GeoJsonSource(id))
        }

        // 1) Track en dos pasadas (halo inferior + línea encima) → el borde no oculta el color.
        style.addLayer(LineLayer("rm-track-casing", SRC_TRACK).withProperties(
            PropertyFactory.lineColor(CASING),
            PropertyFactory.lineWidth(9f),
            PropertyFactory.lineCap("round"),
            PropertyFactory.lineJoin("round"),
            PropertyFactory.lineOpacity(0.8f),
        ))
        style.addLayer(LineLayer("rm-track", SRC_TRACK).withProperties(
            PropertyFactory.lineColor(BLUE),
            PropertyFactory.lineWidth(5.5f),
            PropertyFactory.lineCap("round"),
            PropertyFactory.lineJoin("round"),
        ))
        // Flechas de dirección a lo largo de la línea.
        style.addLayer(SymbolLayer("rm-track-dir", SRC_TRACK).withProperties(
            PropertyFactory.symbolPlacement("line"),
            PropertyFactory.symbolSpacing(110f),
            PropertyFactory.iconImage("rm-chevron"),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
            PropertyFactory.iconRotationAlignment("map"),
        ))
        // 2) Línea discontinua desde tu punto al objetivo.
        style.addLayer(LineLayer("rm-aim", SRC_AIM).withProperties(
            PropertyFactory.lineColor(ACCENT),
            PropertyFactory.lineWidth(3.5f),
            PropertyFactory.lineDasharray(arrayOf(1.5f, 1.5f)),
            PropertyFactory.lineCap("round"),
        ))
        // 3) Extremos + unidades del grupo + yo (encima de todo).
        style.addLayer(CircleLayer("rm-ends", SRC_ENDS).withProperties(
            PropertyFactory.circleRadius(org.maplibre.android.style.expressions.Expression.get("r")),
            PropertyFactory.circleColor(org.maplibre.android.style.expressions.Expression.toColor(
                org.maplibre.android.style.expressions.Expression.get("c"))),
            PropertyFactory.circleStrokeColor("#111111"),
            PropertyFactory.circleStrokeWidth(2f),
        ))
        // Fill colour comes from each feature's c and opacity from o, both set by setMembers. The
        // white stroke sets members apart from the dark-stroked endpoint circles added just
        // before.
        style.addLayer(CircleLayer("rm-group", SRC_GROUP).withProperties(
            PropertyFactory.circleRadius(9f),
            PropertyFactory.circleColor(org.maplibre.android.style.expressions.Expression.toColor(
                org.maplibre.android.style.expressions.Expression.get("c"))),
            PropertyFactory.circleOpacity(org.maplibre.android.style.expressions.Expression.get("o")),
            PropertyFactory.circleStrokeColor("#ffffff"),
            PropertyFactory.circleStrokeWidth(2.5f),
        ))
        // Nombre debajo de cada marcador del grupo.
        style.addLayer(SymbolLayer("rm-group-name", SRC_GROUP).withProperties(
            PropertyFactory.textField(org.maplibre.android.style.expressions.Expression.get("nick")),
            PropertyFactory.textFont(arrayOf("Noto Sans Bold")),
            PropertyFactory.textSize(13f),
            PropertyFactory.textOffset(arrayOf(0f, 1.3f)),
            PropertyFactory.textAnchor("top"),
            PropertyFactory.textColor("#111111"),
            PropertyFactory.textHaloColor("#ffffff"),
            PropertyFactory.textHaloWidth(2f),
            PropertyFactory.textAllowOverlap(true),
            PropertyFactory.textIgnorePlacement(true),
        ))
        // Added last, so your marker draws above every other layer. icon names one of the two
        // registered bitmaps, and rot turns it relative to map north, so a heading of 90 points
        // the arrow east whatever the map's bearing.
        style.addLayer(SymbolLayer("rm-me", SRC_ME).withProperties(
            PropertyFactory.iconImage(org.maplibre.android.style.expressions.Expression.get("icon")),
            PropertyFactory.iconRotate(org.maplibre.android.style.expressions.Expression.get("rot")),
            PropertyFactory.iconRotationAlignment("map"),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
        ))
    }

    /** Pinta la ruta y los extremos (los huecos 'breakAfter' parten la línea en tramos de un MultiLineString). */
    fun setTrack(style: Style, track: Track?) {
        // If either source is missing, nothing changes, not even a clear.
        val src = style.getSourceAs<GeoJsonSource>(SRC_TRACK) ?: return
        val ends = style.getSourceAs<GeoJsonSource>(SRC_ENDS) ?: return
        if (track == null) {
            src.setGeoJson(FeatureCollection.fromFeatures(emptyArray<Feature>()))
            ends.setGeoJson(FeatureCollection.fromFeatures(emptyArray<Feature>()))
            return
        }
        // Points gather into a run until breakAfter marks a gap or the last index is reached. Runs
        // under two points are dropped, since a line needs two. For example, size 5 with a break
        // at index 1 gives runs [0,1] and [2,3,4]; with the break at index 3 instead, index 4
        // alone is dropped.
        val segments = ArrayList<List<Point>>()
        var current = ArrayList<Point>()
        for (i in 0 until track.size) {
            current.add(Point.fromLngLat(track.lon[i], track.lat[i]))
            if (track.breakAfter[i] || i == track.size - 1) {
                if (current.size >= 2) segments.add(current)
                current = ArrayList()
            }
        }
        // If every run was dropped, this is an empty MultiLineString and no line shows, while the
        // endpoints below still appear.
        src.setGeoJson(Feature.fromGeometry(MultiLineString.fromLngLats(segments)))
        // The track must hold at least one point; with size 0 this index is -1 and the array read
        // throws.
        val last = track.size - 1
        // The start is listed last, so within the layer it draws over the end when both sit on one
        // spot, as for a one-point track.
        ends.setGeoJson(FeatureCollection.fromFeatures(listOf(
            endFeature(track.lat[last], track.lon[last], END, 7f), // fin (rojo)
            endFeature(track.lat[0], track.lon[0], START, 8f),     // inicio (verde)
        )))
    }

    /** Pinta tu marcador (con orientación) y la línea a tu objetivo actual. */
    fun setPosition(style: Style, lat: Double?, lon: Double?, headingDeg: Double?, target: DoubleArray?) {
        // Both sources must exist. A missing lat or lon then clears both your marker and the aim
        // line.
        val me = style.getSourceAs<GeoJsonSource>(SRC_ME) ?: return
        val aim = style.getSourceAs<GeoJsonSource>(SRC_AIM) ?: return
        if (lat == null || lon == null) {
            me.setGeoJson(FeatureCollection.fromFeatures(emptyArray<Feature>()))
            aim.setGeoJson(FeatureCollection.fromFeatures(emptyArray<Feature>()))
            return
        }
        val f = Feature.fromGeometry(Point.fromLngLat(lon, lat))
        // With no heading the round dot is used, and rot falls back to 0 since the dot needs no
        // turning.
        f.addStringProperty("icon", if (headingDeg != null) "rm-me-arrow" else "rm-me-dot")
        f.addNumberProperty("rot", headingDeg ?: 0.0)
        me.setGeoJson(f)
        // target is read as [lat, lon], the reverse of GeoJSON order, so target[1] goes first. A
        // null target clears only the aim line.
        if (target == null) {
            aim.setGeoJson(FeatureCollection.fromFeatures(emptyArray<Feature>()))
        } else {
            aim.setGeoJson(Feature.fromGeometry(LineString.fromLngLats(listOf(
                Point.fromLngLat(lon, lat), Point.fromLngLat(target[1], target[0]),
            ))))
        }
    }

    /** Pinta las unidades del grupo salvo tú; color por nivel (rojo/ámbar/azul) y opacidad si su posición tiene más de 600 s. */
    fun setMembers(style: Style, members: List<Member>, level: Map<String, Int>) {
        val src = style.getSourceAs<GeoJsonSource>(SRC_GROUP) ?: return
        val features = members.filter { !it.me && it.lat != null && it.lon != null }.map { m ->
            val f = Feature.fromGeometry(Point.fromLngLat(m.lon!!, m.lat!!))
            // Your own entry and members lacking either coordinate are filtered out above. SOS
            // forces level 4; otherwise the level is looked up by nick, defaulting to 0. Level 3
            // or more gives END, 1 or 2 gives ACCENT, and 0 or less gives BLUE; for example level
            // 2 is amber.
            val lvl = if (m.sos) 4 else (level[m.nick] ?: 0)
            // An age of 601 s counts as stale and halves opacity. A null age counts as 0, so
            // fresh.
            val stale = (m.ageS ?: 0) > 600
            f.addStringProperty("nick", m.nick)
            f.addStringProperty("c", when { lvl >= 3 -> END; lvl > 0 -> ACCENT; else -> BLUE })
            f.addNumberProperty("o", if (stale) 0.5 else 1.0)
            f
        }
        // Each call replaces all markers, so members missing from the list disappear.
        src.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    /**
     * Endpoint feature whose colour c and radius r the rm-ends layer reads per feature.
     */
    private fun endFeature(lat: Double, lon: Double, color: String, r: Float): Feature {
        val f = Feature.fromGeometry(Point.fromLngLat(lon, lat))
        f.addStringProperty("c", color)
        f.addNumberProperty("r", r)
        return f
    }

    /** Chevron blanco ">"; la capa de símbolos lo orienta según el sentido de la línea. */
    private fun chevron(dens: Float): Bitmap {
        // 14 dp square, floored at 8 px; density 0.5 gives 7, which is raised to 8.
        val s = (14 * dens).toInt().coerceAtLeast(8)
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = 2.4f * dens
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Open stroke pointing toward +x. With line placement, that follows the order of the
        // line's points, so the arrows show the track's direction.
        val path = Path().apply {
            moveTo(0.32f * s, 0.20f * s)
            lineTo(0.70f * s, 0.50f * s)
            lineTo(0.32f * s, 0.80f * s)
        }
        c.drawPath(path, p)
        return bmp
    }

    private fun meArrow(dens: Float): Bitmap {
        val s = (40 * dens).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val path = Path().apply {    // chevron apuntando arriba, se rota a tu heading
            moveTo(0.5f * s, 0.06f * s)
            lineTo(0.86f * s, 0.90f * s)
            lineTo(0.5f * s, 0.70f * s)
            lineTo(0.14f * s, 0.90f * s)
            close()
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(ACCENT) }
        c.drawPath(path, fill)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 2.5f * dens; strokeJoin = Paint.Join.ROUND
        }
        // The same path is stroked after the fill, so the white outline lies over the fill's edge.
        c.drawPath(path, stroke)
        return bmp
    }

    private fun meDot(dens: Float): Bitmap {
        val s = (24 * dens).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // A white disc of radius 0.42·s lies under an accent disc of 0.30·s, leaving a white ring
        // about 5.8 px wide at s = 48.
        val cx = s / 2f
        c.drawCircle(cx, cx, 0.42f * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        c.drawCircle(cx, cx, 0.30f * s, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(ACCENT) })
        return bmp
    }
}
