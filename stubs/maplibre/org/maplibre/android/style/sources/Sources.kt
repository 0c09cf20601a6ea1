/*
 * Stand-in for org.maplibre.android.style.sources (org.maplibre.gl:android-sdk): a GeoJsonSource
 * keeps the last GeoJSON set on it; nothing is drawn.
 */
package org.maplibre.android.style.sources

import org.maplibre.geojson.GeoJson

abstract class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    /** The last Feature or FeatureCollection set, or null before any. */
    var geoJson: GeoJson? = null; private set

    fun setGeoJson(geoJson: GeoJson) { this.geoJson = geoJson }
}
