/*
 * Answers nearest-point queries on a Track. Coordinates are projected to flat metres around the
 * track's mean latitude, and segments are grouped into blocks with bounding boxes. nearest visits
 * blocks by box distance and stops when no box can beat the best match. nearestInRange limits the
 * search to an along-track window taken from cumM. Both build their result with result(), which
 * interpolates the matched position and along-track metres.
 */
package com.zalralio.track

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/** 
 * Índice espacial de una traza (caja por bloques de 32 índices).
 * Convierte coordenadas a metros con la escala de la latitud media de la traza.
 */
class TrackIndex(val track: Track) {
    private val lat0 = track.lat.average()
    /**
     * East-west metres per degree shrink with cos(latitude), and one mean-latitude scale is
     * applied to the whole track.
     */
    private val kx = TrackMath.M_PER_DEG * cos(Math.toRadians(lat0))
    private val ky = TrackMath.M_PER_DEG
    private val x = DoubleArray(track.size) { track.lon[it] * kx }
    private val y = DoubleArray(track.size) { track.lat[it] * ky }

    // Caja por bloques de 32 segmentos (min/max X e Y); se ordenan y ya se descartan bloques lejanos sin revisar puntos.
    private val block = 32
    /**
     * Number of 32-segment blocks, ceil((size-1)/32). For example, 33 points give 1 block, 34 give
     * 2, and 0 or 1 point give 0.
     */
    private val nBlocks = (track.size + block - 2) / block
    private val bMinX = DoubleArray(nBlocks); private val bMaxX = DoubleArray(nBlocks)
    private val bMinY = DoubleArray(nBlocks); private val bMaxY = DoubleArray(nBlocks)

    init {
        for (b in 0 until nBlocks) {
            val s = b * block
            // Block b spans points s..e inclusive, so neighbouring blocks share an end point and
            // every segment i..i+1 lies inside one box.
            val e = min(track.size - 1, s + block)
            var mnx = Double.MAX_VALUE; var mxx = -Double.MAX_VALUE
            var mny = Double.MAX_VALUE; var mxy = -Double.MAX_VALUE
            for (i in s..e) {
                mnx = min(mnx, x[i]); mxx = max(mxx, x[i])
                mny = min(mny, y[i]); mxy = max(mxy, y[i])
            }
            bMinX[b] = mnx; bMaxX[b] = mxx; bMinY[b] = mny; bMaxY[b] = mxy
        }
    }

    /** Distancia² desde (px,py) hasta la caja del bloque b. */
    private fun boxDist2(b: Int, px: Double, py: Double): Double {
        val dx = max(0.0, max(bMinX[b] - px, px - bMaxX[b]))
        val dy = max(0.0, max(bMinY[b] - py, py - bMaxY[b]))
        return dx * dx + dy * dy
    }

    /** Punto de la traza más cercano a (lat,lon). */
    fun nearest(lat: Double, lon: Double): Nearest {
        val px = lon * kx; val py = lat * ky
        var bestI = 0; var bestT = 0.0; var bestD2 = Double.MAX_VALUE
        // Recorrer bloques por cercanía y cortar cuando ya no pueden mejorar el mejor.
        for (b in (0 until nBlocks).sortedBy { boxDist2(it, px, py) }) {
            // Blocks arrive sorted by box distance, so once one is farther than the best match,
            // all remaining ones are too.
            if (boxDist2(b, px, py) > bestD2) break
            val s = b * block
            val e = min(track.size - 1, s + block)
            for (i in s until e) {
                // Segments across a gap are never matched.
                if (track.breakAfter[i]) continue
                val dx = x[i + 1] - x[i]; val dy = y[i + 1] - y[i]
                val len2 = dx * dx + dy * dy
                // t projects the point onto the segment and is clamped to its ends; a zero-length
                // segment uses its start.
                val t = if (len2 > 0) (((px - x[i]) * dx + (py - y[i]) * dy) / len2)
                        .coerceIn(0.0, 1.0) else 0.0
                val ex = x[i] + t * dx - px; val ey = y[i] + t * dy - py
                val d2 = ex * ex + ey * ey
                if (d2 < bestD2) { bestD2 = d2; bestI = i; bestT = t }
            }
        }
        // This branch runs only when no segment was tested, for example when all were gaps. The
        // nearest vertex is then used, as a segment start with t=0, or as the end of the last
        // segment with t=1.
        if (bestD2 == Double.MAX_VALUE) {  // todo saltado → búsqueda completa
            var nearestPt = 0
            for (i in 0 until track.size) {
                val d2 = (x[i] - px) * (x[i] - px) + (y[i] - py) * (y[i] - py)
                if (d2 < bestD2) { bestD2 = d2; nearestPt = i }
            }
            bestI = min(nearestPt, track.size - 2).coerceAtLeast(0)
            bestT = if (nearestPt == track.size - 1) 1.0 else 0.0
        }
        return result(lat, lon, bestI, bestT)
    }

    /**
     * Mejor segmento de la traza cuyo avance cae en [fromM, toM].
     */
    fun nearestInRange(lat: Double, lon: Double, fromM: Double, toM: Double): Nearest? {
        val cum = track.cumM
        if (toM < fromM || track.size < 2) return null
        // Segment range covering [fromM, toM]; lo is kept at or below hi, so the loop runs at
        // least once.
        val hi = min(track.size - 2, lowerSeg(toM)); val lo = lowerSeg(fromM).coerceAtMost(hi)
        val px = lon * kx; val py = lat * ky
        var bestI = -1; var bestT = 0.0; var bestD2 = Double.MAX_VALUE
        for (i in lo..hi) {
            if (track.breakAfter[i]) continue
            val dx = x[i + 1] - x[i]; val dy = y[i + 1] - y[i]
            val len2 = dx * dx + dy * dy
            val segLen = cum[i + 1] - cum[i]
            // t0..t1 is the part of the segment inside the window. For example, cum 100→200 with
            // fromM 150 gives t0 0.5.
            val t0 = if (segLen > 0) ((fromM - cum[i]) / segLen).coerceIn(0.0, 1.0) else 0.0
            val t1 = if (segLen > 0) ((toM - cum[i]) / segLen).coerceIn(0.0, 1.0) else 1.0
            val t = (if (len2 > 0) ((px - x[i]) * dx + (py - y[i]) * dy) / len2 else 0.0).coerceIn(t0, t1)
            val ex = x[i] + t * dx - px; val ey = y[i] + t * dy - py
            val d2 = ex * ex + ey * ey
            if (d2 < bestD2) { bestD2 = d2; bestI = i; bestT = t }
        }
        // Null when every segment in the range was a gap.
        if (bestI < 0) return null
        return result(lat, lon, bestI, bestT)
    }

    private fun lowerSeg(m: Double): Int {
        val cum = track.cumM
        var lo = 0; var hi = cum.size - 1
        // Binary search for the last index with cum ≤ m, rounding mid up so lo always advances.
        // For example, cum [0,100,250,400] and m 260 give 2. The result is clamped to size-2 so
        // that i+1 stays valid.
        while (lo < hi) { val mid = (lo + hi + 1) / 2; if (cum[mid] <= m) lo = mid else hi = mid - 1 }
        return min(lo, cum.size - 2).coerceAtLeast(0)
    }

    /** Punto de la traza a 'alongM' metros del inicio. */
    fun pointAt(alongM: Double): DoubleArray {
        val i = lowerSeg(alongM)
        // A single-point track has no segment: its point is both ends.
        val j = min(i + 1, track.size - 1)
        val span = track.cumM[j] - track.cumM[i]
        val t = if (span > 0) ((alongM - track.cumM[i]) / span).coerceIn(0.0, 1.0) else 0.0
        return doubleArrayOf(
            track.lat[i] + (track.lat[j] - track.lat[i]) * t,
            track.lon[i] + (track.lon[j] - track.lon[i]) * t)
    }

    private fun result(lat: Double, lon: Double, bi: Int, bt: Double): Nearest {
        // A single-point track has no segment: its point is both ends.
        val bj = min(bi + 1, track.size - 1)
        val plat = track.lat[bi] + (track.lat[bj] - track.lat[bi]) * bt
        val plon = track.lon[bi] + (track.lon[bj] - track.lon[bi]) * bt
        val along = track.cumM[bi] + bt * (track.cumM[bj] - track.cumM[bi])
        return Nearest(TrackMath.distanceM(lat, lon, plat, plon), plat, plon, along,
            TrackMath.bearingDeg(lat, lon, plat, plon))
    }
}
