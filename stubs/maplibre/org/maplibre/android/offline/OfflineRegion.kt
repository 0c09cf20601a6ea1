/*
 * Stand-in for org.maplibre.android.offline region types (org.maplibre.gl:android-sdk): region
 * definitions, status, error and OfflineRegion. An active region "downloads" on the main looper:
 * every STEP_MS it completes up to TILES_PER_STEP of the tiles its definition covers (while
 * MapLibre is connected), has OfflineManager write TILE_BYTES per completed tile into the
 * mbgl-offline database file, and reports the status to its observer. No tile is fetched.
 */
package org.maplibre.android.offline

import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.geojson.Geometry
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

interface OfflineRegionDefinition {
    val styleURL: String
    val minZoom: Double
    val maxZoom: Double
    val pixelRatio: Float
}

class OfflineTilePyramidRegionDefinition(
    override val styleURL: String, val bounds: LatLngBounds,
    override val minZoom: Double, override val maxZoom: Double, override val pixelRatio: Float,
) : OfflineRegionDefinition

class OfflineGeometryRegionDefinition(
    override val styleURL: String, val geometry: Geometry,
    override val minZoom: Double, override val maxZoom: Double, override val pixelRatio: Float,
) : OfflineRegionDefinition

/**
 * MapLibre's status also carries tile counts, tile sizes and a flag telling whether the required
 * count is precise; this stub keeps only these four values.
 */
class OfflineRegionStatus internal constructor(
    val downloadState: Int, val completedResourceCount: Long, val completedResourceSize: Long,
    val requiredResourceCount: Long,
) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}

class OfflineRegionError internal constructor(val reason: String, val message: String)

class OfflineRegion internal constructor(
    private val manager: OfflineManager, val id: Long, val definition: OfflineRegionDefinition,
    metadata: ByteArray, internal var completed: Long,
) {
    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        /** Only for mapbox:// sources, which this stand-in never sees: not called. */
        fun mapboxTileCountLimitExceeded(limit: Long)
    }
    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String)
    }
    interface OfflineRegionUpdateMetadataCallback {
        fun onUpdate(metadata: ByteArray)
        fun onError(error: String)
    }
    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    var metadata: ByteArray = metadata; private set
    /** Tiles the definition covers, counted once. */
    internal val required: Long = tileCount(definition)
    private var state = STATE_INACTIVE
    private var observer: OfflineRegionObserver? = null
    private var deleted = false
    private val main get() = manager.main
    private val step = Runnable { step() }

    fun setObserver(observer: OfflineRegionObserver?) { this.observer = observer }

    fun setDownloadState(state: Int) {
        if (state == this.state || deleted) return
        this.state = state
        main.removeCallbacks(step)
        if (state == STATE_ACTIVE) main.post(step)
        else main.post { if (!deleted) observer?.onStatusChanged(status()) }
    }

    fun getStatus(callback: OfflineRegionStatusCallback) {
        main.post { if (deleted) callback.onError("Region $id was deleted") else callback.onStatus(status()) }
    }

    fun updateMetadata(bytes: ByteArray, callback: OfflineRegionUpdateMetadataCallback) {
        val old = metadata
        metadata = bytes
        val err = manager.save()
        if (err != null) metadata = old
        main.post { if (err == null) callback.onUpdate(bytes) else callback.onError(err) }
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        setDownloadState(STATE_INACTIVE)
        deleted = true
        val err = manager.remove(this)
        main.post { if (err == null) callback.onDelete() else callback.onError(err) }
    }

    /**
     * Size is a fixed TILE_BYTES per tile (100 tiles give 51200) where MapLibre reports the bytes
     * stored, and required counts tiles only, without the style, sprite and glyph resources
     * MapLibre also counts.
     */
    private fun status() = OfflineRegionStatus(state, completed, completed * TILE_BYTES, required)

    private fun step() {
        if (state != STATE_ACTIVE || deleted) return
        if (completed < required && MapLibre.isConnected()) {
            val before = completed
            completed = min(required, completed + TILES_PER_STEP)
            val err = manager.save()
            if (err != null) {
                completed = before
                observer?.onError(OfflineRegionError("REASON_OTHER", err))
                main.postDelayed(step, STEP_MS)
                return
            }
        }
        observer?.onStatusChanged(status())
        if (completed < required) main.postDelayed(step, STEP_MS)
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
        internal const val TILE_BYTES = 512L
        internal const val TILES_PER_STEP = 25L
        internal const val STEP_MS = 250L
    }
}

/**
 * Slippy-map tiles of the definition over its zoom range: the bounds' x/y range, or for a
 * geometry the bounding box of each polygon (of the whole geometry otherwise), shared tiles once.
 */
internal fun tileCount(def: OfflineRegionDefinition): Long {
    // A geometry region counts every tile of each polygon's bounding box, so a diagonal or concave
    // shape gives more tiles than MapLibre, which counts only tiles the geometry touches.
    val boxes = when (def) {
        is OfflineTilePyramidRegionDefinition -> def.bounds.let {
            listOf(doubleArrayOf(it.longitudeWest, it.latitudeSouth, it.longitudeEast, it.latitudeNorth)) }
        is OfflineGeometryRegionDefinition -> JSONObject(def.geometry.toJson()).let { g ->
            val c = g.getJSONArray("coordinates")
            if (g.getString("type") == "MultiPolygon") (0 until c.length()).map { bbox(c.get(it)) } else listOf(bbox(c))
        }
        else -> emptyList()
    }.filter { it[0] <= it[2] && it[1] <= it[3] }
    fun tx(lon: Double, n: Int) = floor((lon + 180) / 360 * n).toInt().coerceIn(0, n - 1)
    fun ty(lat: Double, n: Int): Int {
        val r = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
        return floor((1 - ln(tan(r) + 1 / cos(r)) / Math.PI) / 2 * n).toInt().coerceIn(0, n - 1)
    }
    var sum = 0L
    for (z in floor(def.minZoom).toInt()..min(ceil(def.maxZoom), 22.0).toInt()) {
        val n = 1 shl z
        val r = boxes.map { intArrayOf(tx(it[0], n), ty(it[3], n), tx(it[2], n), ty(it[1], n)) }
        val plain = r.sumOf { (it[2] - it[0] + 1).toLong() * (it[3] - it[1] + 1) }
        sum += if (r.size < 2 || plain > 2_000_000) plain else HashSet<Long>().also { s ->
            for (t in r) for (x in t[0]..t[2]) for (y in t[1]..t[3]) s.add(x.toLong() shl 32 or y.toLong())
        }.size.toLong()
    }
    return sum
}

/** [west, south, east, north] of every lon/lat pair nested in a GeoJSON coordinates array. */
private fun bbox(a: Any, b: DoubleArray = doubleArrayOf(180.0, 90.0, -180.0, -90.0)): DoubleArray {
    if (a !is JSONArray) return b
    if (a.length() >= 2 && a.get(0) is Number) {
        val lon = a.getDouble(0); val lat = a.getDouble(1)
        b[0] = min(b[0], lon); b[1] = min(b[1], lat); b[2] = max(b[2], lon); b[3] = max(b[3], lat)
    } else for (i in 0 until a.length()) bbox(a.get(i), b)
    return b
}
