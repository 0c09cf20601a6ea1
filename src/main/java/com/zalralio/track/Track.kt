/*
 * Holds a track as parallel coordinate arrays and computes cumulative metres per point once, at
 * construction. lengthM reads that array, and TrackIndex and TrackNav build on it. Gaps flagged in
 * breakAfter add no distance.
 */
package com.zalralio.track

import kotlin.collections.emptyList

/** 
 * Traza geográfica ordenada guardada como arrays paralelos (lat[i], lon[i]).
 * breakAfter es paralelo a los puntos; breakAfter[i] marca una discontinuidad entre los puntos i y i+1.
 * vinPoints son los puntos numerados de la traza.
 */
class Track(
    val lat: DoubleArray,
    val lon: DoubleArray,
    val breakAfter: BooleanArray,
    val name: String?,
    val vinPoints: List<VinPoint> = emptyList()
) {
    val size: Int get() = lat.size
    /** Metros acumulados hasta el punto i. DoubleArray(n). */
    val cumM: DoubleArray = DoubleArray(size).also { cum ->
        for (i in 1 until size) {
            // A flagged gap contributes 0 m, so the points on both sides share one cumulative
            // value.
            val step = if (breakAfter[i - 1]) 0.0
                       else TrackMath.distanceM(lat[i - 1], lon[i - 1], lat[i], lon[i])
            cum[i] = cum[i - 1] + step
        }
    }

    /** Longitud total en metros. */
    val lengthM: Double get() = if (cumM.isEmpty()) 0.0 else cumM[cumM.size - 1]

    /** Invierte la traza (conserva el nombre; los puntos numerados no se copian). */
    fun reversed(): Track {
        val n = size
        // Gap flags are mirrored: new flag i covers old points n-2-i and n-1-i. For example, with
        // n=4, new flag 0 reads old flag 2, and the last flag is false.
        return Track(
            lat = DoubleArray(n) { lat[n - 1 - it] },
            lon = DoubleArray(n) { lon[n - 1 - it] },
            breakAfter = BooleanArray(n) { it < n - 1 && breakAfter[n - 2 - it] },
            name = name
        )
    }
}
