/*
 * Stand-in for org.maplibre.android.camera (org.maplibre.gl:android-sdk): CameraPosition and the
 * CameraUpdates that MapLibreMap applies. An unset field (null target, NaN number) keeps the
 * camera's current value.
 */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

class CameraPosition(val target: LatLng?, val zoom: Double, val tilt: Double, val bearing: Double) {
    override fun toString() = "CameraPosition(target=$target, zoom=$zoom, tilt=$tilt, bearing=$bearing)"

    class Builder {
        private var target: LatLng? = null
        private var zoom = Double.NaN
        private var bearing = Double.NaN

        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun bearing(bearing: Double) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, Double.NaN, bearing)
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition?
}

object CameraUpdateFactory {
    fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate { cameraPosition }
    /** Centres the bounds and takes the largest zoom that fits them inside padding px. */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { it.cameraFor(bounds, padding) }
    fun bearingTo(bearing: Double) = CameraUpdate { CameraPosition(null, Double.NaN, Double.NaN, bearing) }
    fun zoomTo(zoom: Double) = CameraUpdate { CameraPosition(null, zoom, Double.NaN, Double.NaN) }
}
