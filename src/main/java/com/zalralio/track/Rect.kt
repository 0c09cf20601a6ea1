/*
 * Box tests and merging on raw degrees, with every edge inclusive.
 */
package com.zalralio.track

import kotlin.math.max
import kotlin.math.min

/** Axis-aligned lat/lon bounding box (south, west, north, east). */
data class Rect(val s: Double, val w: Double, val n: Double, val e: Double) {
    fun contains(lat: Double, lon: Double) = lat >= s && lat <= n && lon >= w && lon <= e
    fun containsRect(o: Rect) = o.s >= s && o.n <= n && o.w >= w && o.e <= e
    /**
     * Gives the smallest box covering both, even when they are disjoint.
     */
    fun union(o: Rect) = Rect(min(s, o.s), min(w, o.w), max(n, o.n), max(e, o.e))
}
