/*
 * Spherical distance, initial bearing and signed angle difference for the track classes.
 * M_PER_DEG, about 111 195 m per degree of arc, is the scale TrackIndex projects with.
 */
package com.zalralio.track

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Geometría esférica sobre coordenadas WGS84.
 * La tierra se considera una esfera de radio
 * 6 371 008.8 m. Las funciones angulares reciben y devuelven grados.
 */
object TrackMath {
    private const val R = 6_371_008.8
    val M_PER_DEG = PI * R / 180.0

    /** Distancia Haversine entre dos coordenadas, en metros. */
    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dp = p2 - p1; val dl = Math.toRadians(lon2 - lon1)
        val a = sin(dp / 2).let { it * it } +
            cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        // max(0, 1-a) keeps rounding from passing a negative value to sqrt.
        return R * 2 * atan2(sqrt(a), sqrt(max(0.0, 1 - a)))
    }

    /** Rumbo inicial de 1 a 2, en grados desde norte (0..360). */
    fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dl = Math.toRadians(lon2 - lon1)
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        // atan2 gives -180..180; adding 360 and taking the remainder maps it to 0..360, so -90
        // becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /** Diferencia angular a-b normalizada a (-180, 180]. */
    fun angleDiff(a: Double, b: Double): Double {
        // Kotlin's % keeps the sign of a-b. For example, a=10 and b=350 give -340, which is folded
        // to 20.
        var d = (a - b) % 360.0
        if (d <= -180.0) d += 360.0
        if (d > 180.0) d -= 360.0
        return d
    }
}
