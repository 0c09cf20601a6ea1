/*
 * Lays a grid over the area around a recorded track and returns the grid cells within a given
 * metre radius of it as rectangles. It samples the track through Coverage.forEachSample and
 * records, for each grid row, the set of columns whose cell lies within the radius of some sample.
 * It then merges each row's consecutive columns into one rectangle, skipping cells that lie wholly
 * inside an excluded box.
 */
package com.zalralio.track

import java.util.TreeSet
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Build a "trip corridor", the region around a recorded track, and decompose it into axis-aligned
 * tiles on a grid of [CELL_DEG] (by default) cells, with the excluded areas removed.
 *
 * Only full grid cells are kept, so the tiles always line up with the grid. These are bounding
 * rectangles of the corridor, NOT strict cell-intersections of it.
 */
object Corridor {
    const val CELL_DEG = 0.01

    /**
     * [track] — the recorded polyline; [radiusM] — half-width around the travelled path;
     * [exclude] — boxes to subtract (grid cells wholly inside one are dropped); [cellDeg] — the
     * grid pitch, [CELL_DEG] by default.
     *
     * Scanline per grid row: merge each contiguous run of accepted cells into one Rect. This yields
     * a handful of tiles per row instead of one box per cell.
     */
    fun build(track: Track, radiusM: Double, exclude: List<Rect> = emptyList(),
              cellDeg: Double = CELL_DEG): List<Rect> {
        val rows = HashMap<Int, TreeSet<Int>>()           // gridLat -> set of kept gridLon
        // The sample spacing is half the smaller of the radius and one cell's width in metres, but
        // at least 50 m; for example radiusM 60 gives at most 30, so the step is 50.
        val step = max(50.0, min(radiusM, TrackMath.M_PER_DEG * cellDeg) / 2)
        // Samples along the track, including its last point.
        Coverage.forEachSample(track, step) { _, lat, lon ->
            // The corridor extends radiusM around this point. Convert the metre radius to a
            // lat/lon bounding box, then check every grid cell it touches.
            val degLat = radiusM / TrackMath.M_PER_DEG
            // A degree of longitude shrinks by cos(lat), so the longitude half-width is computed
            // at each sample's own latitude.
            val degLon = radiusM / (TrackMath.M_PER_DEG * cos(Math.toRadians(lat)))
            // Cell index iLat covers latitudes from iLat*cellDeg up to (iLat+1)*cellDeg, so floor
            // gives the row holding each edge of the box.
            val iLatMin = floor((lat - degLat) / cellDeg).toInt()
            val iLatMax = floor((lat + degLat) / cellDeg).toInt()
            val iLonMin = floor((lon - degLon) / cellDeg).toInt()
            val iLonMax = floor((lon + degLon) / cellDeg).toInt()
            for (iLat in iLatMin..iLatMax) for (iLon in iLonMin..iLonMax) {
                // Refine to actual distance: is this cell within radiusM of the point?
                val mLat = (iLat * cellDeg - lat).let { d -> max(0.0, max(d, lat - (iLat * cellDeg + cellDeg))) * TrackMath.M_PER_DEG }
                val mLon = (iLon * cellDeg - lon).let { d -> max(0.0, max(d, lon - (iLon * cellDeg + cellDeg))) * (TrackMath.M_PER_DEG * cos(Math.toRadians(lat))) }
                // The squares are compared, so no square root is needed.
                if (mLat * mLat + mLon * mLon <= radiusM * radiusM)
                    rows.getOrPut(iLat) { TreeSet() }.add(iLon)
            }
        }

        // Merge each row's accepted columns into runs, each run becoming one box.
        val rects = ArrayList<Rect>()
        // Int.MIN_VALUE marks "no open run", so the first flush in a row adds nothing.
        fun flush(run0: Int, iLat: Int, runEnd: Int) {
            if (run0 == Int.MIN_VALUE) return
            rects.add(Rect(iLat * cellDeg, run0 * cellDeg,
                (iLat + 1) * cellDeg, (runEnd + 1) * cellDeg))
        }
        // Rows are emitted south to north. Within a row, the TreeSet yields ascending columns,
        // which the run merge depends on.
        for (iLat in rows.keys.sorted()) {
            var run0 = Int.MIN_VALUE; var run = Int.MIN_VALUE
            for (iLon in rows[iLat]!!) {
                val cell = Rect(iLat * cellDeg, iLon * cellDeg, (iLat + 1) * cellDeg, (iLon + 1) * cellDeg)
                // An excluded cell never updates run, so the next kept column fails the run+1 test
                // and starts a new rectangle; columns 4, 5 and 6 with 5 excluded give [4] and [6].
                if (exclude.any { it.containsRect(cell) }) continue       // whole cell is excluded
                if (run0 == Int.MIN_VALUE || iLon != run + 1) { flush(run0, iLat, run); run0 = iLon }
                run = iLon
            }
            // Closes the row's last open run.
            flush(run0, iLat, run)
        }
        return rects
    }
}
