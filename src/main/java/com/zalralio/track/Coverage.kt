/*
 * Samples a track at fixed distance steps and reports the distance ranges where samples fall
 * outside every given rectangle. Consecutive uncovered samples form one Stretch, padded by half a
 * step on each side and clamped to the track's length. forEachSample uses the same walk along the
 * segments, endpoint check included, so other code sees exactly the sample points that uncovered
 * tests.
 */
package com.zalralio.track

import kotlin.math.max
import kotlin.math.min

/**
 * Find stretches of the recorded track that are NOT covered by any of the given areas. Coverage is
 * judged by geometry only.
 */
object Coverage {
    /**
     * The uncovered stretches of [track] given the [areas]. [stepM] is the sampling resolution.
     * Samples whose coordinates lie outside the union's bounding box are uncovered without any
     * per-area check.
     */
    fun uncovered(track: Track, areas: List<Rect>, stepM: Double = 100.0): List<Stretch> {
        val gaps = ArrayList<Stretch>()
        // With fewer than two points there are no segments, so the result is empty.
        if (track.size < 2) return gaps
        val total = track.lengthM
        // With no areas the box is null, every sample is uncovered, and the whole track becomes
        // one gap.
        val bbox = areas.reduceOrNull { a, b -> a.union(b) }
        // Distances are never negative, so -1 means no open run.
        var runStart = -1.0; var runEnd = -1.0

        // Walk each segment not flagged in breakAfter, sampling every stepM metres of track.
        val cum = track.cumM; val n = track.size - 1
        // m counts distance along the whole track and carries over between segments, so the
        // spacing does not restart at each vertex.
        var m = 0.0; var i = 0
        while (i < n) {
            if (track.breakAfter[i]) { i++; continue }
            val a = cum[i]; val b = cum[i + 1]; val segLen = b - a
            while (m <= b) {
                // t is clamped to 0..1. A zero-length segment uses its start point.
                val t = if (segLen > 0) ((m - a) / segLen).coerceIn(0.0, 1.0) else 0.0
                val lat = track.lat[i] + (track.lat[i + 1] - track.lat[i]) * t
                val lon = track.lon[i] + (track.lon[i + 1] - track.lon[i]) * t
                // The union box is a cheap first test before scanning every area.
                val covered = bbox != null && bbox.contains(lat, lon) &&
                        areas.any { it.contains(lat, lon) }
                if (covered) {
                    // A covered sample closes the open run. With stepM 100 and uncovered samples
                    // at 300 and 400, the gap is 250..450.
                    if (runStart >= 0) { gaps.add(Stretch(max(0.0, runStart - stepM / 2), min(total, runEnd + stepM / 2))); runStart = -1.0 }
                } else { if (runStart < 0) runStart = m; runEnd = m }
                m += stepM
            }
            i++
        }
        // Also check the final vertex when the last sample fell short of it.
        val lastLat = track.lat[n]; val lastLon = track.lon[n]
        // After the loop, m - stepM is the last sample's distance. With cum[n] 250 and step 100,
        // the samples are 0, 100 and 200, so the endpoint at 250 is still tested.
        if (m - stepM < cum[n]) {
            val covered = bbox != null && bbox.contains(lastLat, lastLon) &&
                    areas.any { it.contains(lastLat, lastLon) }
            if (covered) { if (runStart >= 0) { gaps.add(Stretch(max(0.0, runStart - stepM / 2), min(total, runEnd + stepM / 2))); runStart = -1.0 } }
            else { if (runStart < 0) runStart = cum[n]; runEnd = cum[n] }
        }
        // A run still open at the end of the track is closed here, clamped to total.
        if (runStart >= 0) gaps.add(Stretch(max(0.0, runStart - stepM / 2), min(total, runEnd + stepM / 2)))
        return gaps
    }

    /**
     * Gives 0.0 for an empty list.
     */
    fun totalM(stretches: List<Stretch>): Double = stretches.sumOf { it.lengthM }

    /**
     * Iterate the samples of [track] at [stepM] intervals, calling [f] with (distance-m, lat, lon).
     * Segments flagged in breakAfter are skipped; the last point is visited if the last sample
     * fell short of it.
     */
    inline fun forEachSample(track: Track, stepM: Double, f: (Double, Double, Double) -> Unit) {
        val cum = track.cumM; val n = track.size - 1
        // An empty track has no samples.
        if (n < 0) return
        var m = 0.0; var i = 0
        while (i < n) {
            if (track.breakAfter[i]) { i++; continue }
            val a = cum[i]; val b = cum[i + 1]; val segLen = b - a
            while (m <= b) {
                val t = if (segLen > 0) ((m - a) / segLen).coerceIn(0.0, 1.0) else 0.0
                f(m, track.lat[i] + (track.lat[i + 1] - track.lat[i]) * t, track.lon[i] + (track.lon[i + 1] - track.lon[i]) * t)
                m += stepM
            }
            i++
        }
        val lastLat = track.lat[n]; val lastLon = track.lon[n]
        // Uses the same endpoint rule as uncovered, so the final point is visited once, at
        // distance cum[n].
        if (m - stepM < cum[n]) f(cum[n], lastLat, lastLon)
    }

    /** The bounding box of [rects] (in lat/lon), or null if empty. */
    fun bounds(rects: List<Rect>): Rect? = rects.reduceOrNull { a, b -> a.union(b) }
}
