/*
 * Stand-in for org.maplibre.android.maps.MapLibreMap, UiSettings and Projection
 * (org.maplibre.gl:android-sdk): keeps the camera, padding, zoom limit, ui settings and listeners.
 * Camera updates take effect at once and fire the move listeners; the idle listeners follow on the
 * main looper after the animation's duration. The projection is Web Mercator with 512 dp tiles,
 * the target at the centre of the padded area, rotated by the bearing.
 */
package org.maplibre.android.maps

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sinh
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

class UiSettings {
    /**
     * This flag is only stored here and no compass is ever drawn, whereas in MapLibre it shows or
     * hides the compass on the map.
     */
    var isCompassEnabled = true
    /**
     * This flag is only stored here, and no gesture in this stub ever tilts the map, whereas in
     * MapLibre it turns the tilt gesture on or off.
     */
    var isTiltGesturesEnabled = true
    val attributionMargins = IntArray(4)
    val logoMargins = IntArray(4)

    /**
     * Both margin setters only record the four values here, whereas MapLibre uses them to position
     * the attribution and logo views.
     */
    fun setAttributionMargins(left: Int, top: Int, right: Int, bottom: Int) = intArrayOf(left, top, right, bottom).copyInto(attributionMargins)
    fun setLogoMargins(left: Int, top: Int, right: Int, bottom: Int) = intArrayOf(left, top, right, bottom).copyInto(logoMargins)
}

class Projection internal constructor(private val map: MapLibreMap) {
    /** Bounds of the whole view (padding included) at the current camera. */
    val visibleRegion: VisibleRegion get() {
        val (w, h) = map.size()
        val c = listOf(map.fromScreen(0.0, 0.0), map.fromScreen(w, 0.0), map.fromScreen(0.0, h), map.fromScreen(w, h))
        fun lon(v: Double) = v.coerceIn(-180.0, 180.0)
        return VisibleRegion(LatLngBounds.from(c.maxOf { it.latitude }, lon(c.maxOf { it.longitude }),
            c.minOf { it.latitude }, lon(c.minOf { it.longitude })))
    }
}

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnCameraMoveListener { fun onCameraMove() }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }
    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng): Boolean }
    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)
        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
            const val REASON_API_ANIMATION = 3
        }
    }

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0); private set
    val uiSettings = UiSettings()
    val projection = Projection(this)
    var maxZoomPreference = 25.5
    /** left, top, right, bottom in px. */
    val padding = IntArray(4)

    private val moveStarted = ArrayList<OnCameraMoveStartedListener>()
    private val moves = ArrayList<OnCameraMoveListener>()
    private val idles = ArrayList<OnCameraIdleListener>()
    private val clicks = ArrayList<OnMapClickListener>()
    private val longClicks = ArrayList<OnMapLongClickListener>()
    private val idle = Runnable { idles.toList().forEach { it.onCameraIdle() } }
    private var styleLoads = 0
    private var dragging = false

    fun addOnCameraMoveStartedListener(l: OnCameraMoveStartedListener) { moveStarted.add(l) }
    fun addOnCameraMoveListener(l: OnCameraMoveListener) { moves.add(l) }
    fun addOnCameraIdleListener(l: OnCameraIdleListener) { idles.add(l) }
    fun addOnMapClickListener(l: OnMapClickListener) { clicks.add(l) }
    fun addOnMapLongClickListener(l: OnMapLongClickListener) { longClicks.add(l) }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) { intArrayOf(left, top, right, bottom).copyInto(padding) }

    fun moveCamera(update: CameraUpdate) = move(update, OnCameraMoveStartedListener.REASON_API_ANIMATION, 0)
    fun easeCamera(update: CameraUpdate, durationMs: Int) = move(update, OnCameraMoveStartedListener.REASON_API_ANIMATION, durationMs)

    /** Loads on the main looper: a new Style to the callback, or the view's fail listeners. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded? = null) {
        val load = ++styleLoads
        val uri = builder.uri
        val json = builder.json
        view.main.post {
            if (load != styleLoads) return@post
            val err = builder.problem(view.context)
            if (err != null) view.failListeners.toList().forEach { it.onDidFailLoadingMap(err) }
            else callback?.onStyleLoaded(Style(uri, json))
        }
    }

    private fun move(update: CameraUpdate, reason: Int, durationMs: Int) {
        val p = update.getCameraPosition(this) ?: return
        val c = cameraPosition
        fun or(v: Double, d: Double) = if (v.isNaN()) d else v
        cameraPosition = CameraPosition(p.target ?: c.target, or(p.zoom, c.zoom).coerceIn(0.0, maxZoomPreference),
            or(p.tilt, c.tilt), (or(p.bearing, c.bearing) % 360 + 360) % 360)
        moveStarted.toList().forEach { it.onCameraMoveStarted(reason) }
        moves.toList().forEach { it.onCameraMove() }
        view.main.removeCallbacks(idle)
        // An easeCamera call here jumps straight to the final position and fires the move
        // listeners once, whereas MapLibre moves the camera gradually over the duration and calls
        // them on each frame.
        view.main.postDelayed(idle, durationMs.toLong())
    }

    // ---- projection ----
    internal fun size(): Pair<Double, Double> {
        val dm = view.resources.displayMetrics
        return Pair((if (view.width > 0) view.width else dm.widthPixels).toDouble(),
            (if (view.height > 0) view.height else dm.heightPixels).toDouble())
    }
    private fun world(zoom: Double) = 512.0 * 2.0.pow(zoom) * view.resources.displayMetrics.density
    private fun mx(lon: Double) = (lon + 180) / 360
    private fun my(lat: Double): Double {
        val r = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
        return (1 - ln(tan(r) + 1 / cos(r)) / PI) / 2
    }
    private fun at(x: Double, y: Double) =
        LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y.coerceIn(0.0, 1.0))))), x * 360 - 180)

    internal fun fromScreen(x: Double, y: Double): LatLng {
        val (w, h) = size()
        val c = cameraPosition
        val t = c.target ?: LatLng(0.0, 0.0)
        val dx = x - (padding[0] + (w - padding[0] - padding[2]) / 2)
        val dy = y - (padding[1] + (h - padding[1] - padding[3]) / 2)
        val b = Math.toRadians(c.bearing)
        val ws = world(c.zoom)
        return at(mx(t.longitude) + (dx * cos(b) - dy * sin(b)) / ws, my(t.latitude) + (dx * sin(b) + dy * cos(b)) / ws)
    }

    internal fun cameraFor(bounds: LatLngBounds, pad: Int): CameraPosition {
        val (w, h) = size()
        val aw = max(1.0, w - padding[0] - padding[2] - 2.0 * pad)
        val ah = max(1.0, h - padding[1] - padding[3] - 2.0 * pad)
        val dx = (mx(bounds.longitudeEast) - mx(bounds.longitudeWest)) * world(0.0)
        val dy = (my(bounds.latitudeSouth) - my(bounds.latitudeNorth)) * world(0.0)
        val zoom = log2(min(aw / dx, ah / dy)).let { if (it.isNaN()) maxZoomPreference else it }
        val mid = at((mx(bounds.longitudeEast) + mx(bounds.longitudeWest)) / 2,
            (my(bounds.latitudeSouth) + my(bounds.latitudeNorth)) / 2)
        return CameraPosition(mid, zoom, Double.NaN, Double.NaN)
    }

    // ---- touches from the view ----
    internal fun click(x: Float, y: Float, long: Boolean) {
        val p = fromScreen(x.toDouble(), y.toDouble())
        if (long) longClicks.toList().any { it.onMapLongClick(p) } else clicks.toList().any { it.onMapClick(p) }
    }

    internal fun drag(dx: Float, dy: Float) {
        val reason = OnCameraMoveStartedListener.REASON_API_GESTURE
        if (!dragging) { dragging = true; moveStarted.toList().forEach { it.onCameraMoveStarted(reason) } }
        val (w, h) = size()
        val t = fromScreen(padding[0] + (w - padding[0] - padding[2]) / 2 + dx, padding[1] + (h - padding[1] - padding[3]) / 2 + dy)
        cameraPosition = CameraPosition(t, cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing)
        moves.toList().forEach { it.onCameraMove() }
    }

    internal fun dragEnd() {
        if (!dragging) return
        dragging = false
        view.main.removeCallbacks(idle)
        view.main.post(idle)
    }
}
