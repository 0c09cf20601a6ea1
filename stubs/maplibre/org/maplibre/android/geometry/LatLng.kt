/*
 * Stand-in for org.maplibre.android.geometry (org.maplibre.gl:android-sdk): LatLng, LatLngBounds
 * and VisibleRegion as plain values.
 */
package org.maplibre.android.geometry

class LatLng(val latitude: Double, val longitude: Double) {
    override fun toString() = "LatLng($latitude, $longitude)"
}

class LatLngBounds private constructor(
    val latitudeNorth: Double, val longitudeEast: Double, val latitudeSouth: Double, val longitudeWest: Double,
) {
    override fun toString() = "LatLngBounds(n=$latitudeNorth, e=$longitudeEast, s=$latitudeSouth, w=$longitudeWest)"

    companion object {
        @JvmStatic fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) =
            LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}

/** What the camera shows; only the enclosing bounds are kept. */
class VisibleRegion(@JvmField val latLngBounds: LatLngBounds)
