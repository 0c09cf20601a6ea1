/*
 * Converts longitude and latitude to slippy-map tile x and y at a zoom, counts tiles covering a
 * list of rectangles over a zoom range, and turns that count into a byte estimate.
 */
package com.zalralio.track

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/** Cálculo de qué teselas caen dentro de un rectángulo (z/x/y del esquema slippy-map). */
object Tiles {

    const val MAX_ZOOM = 14

    const val MIN_ZOOM = 4

    /**
     * Used by estimateBytes: 100 tiles give 3,000,000 + 100 × 28,000 = 5,800,000 bytes.
     */
    const val AVG_TILE_BYTES = 28_000L

    const val BASE_BYTES = 3_000_000L

    /** x de tesela para una longitud. */
    fun x(lon: Double, z: Int): Int {
        val n = 1 shl z
        // At z=1, n=2: lon 0 gives 1, and lon 180 gives 2, clamped to 1.
        return floor((lon + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)
    }

    /** y de tesela para una latitud (proyección Mercator). */
    fun y(lat: Double, z: Int): Int {
        val n = 1 shl z
        // The latitude clamp keeps tan and cos finite, and the result is clamped to 0..n-1.
        val rad = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
        val v = (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / Math.PI) / 2.0
        return floor(v * n).toInt().coerceIn(0, n - 1)
    }

    /**
     * Nº de teselas de los rectángulos entre dos zooms.
     *
     * Si en un zoom la suma simple por rectángulo pasa de 3 000 000 se usa tal cual; si no, se cuentan
     * los (x,y) DISTINTOS, para no contar dos veces las teselas que comparten rectángulos solapados.
     */
    fun count(rects: List<Rect>, minZ: Int = MIN_ZOOM, maxZ: Int = MAX_ZOOM): Long {
        // An empty zoom range counts 0.
        if (minZ > maxZ) return 0
        var sum = 0L
        for (z in minZ..maxZ) {
            // Product of column span and row span per rectangle, so overlapping rectangles are
            // counted twice here.
            val approx = rects.sumOf { r ->
                (x(r.e, z) - x(r.w, z) + 1).toLong() * (y(r.s, z) - y(r.n, z) + 1)
            }
            sum += if (approx > 3_000_000L) {
                approx
            } else {
                val distinct = HashSet<Long>()
                rects.forEach { r ->
                    for (tx in x(r.w, z)..x(r.e, z)) for (ty in y(r.n, z)..y(r.s, z)) {
                        // Packs x into the high 32 bits and y into the low bits, giving one key
                        // per tile.
                        distinct.add(tx.toLong() shl 32 or ty.toLong())
                    }
                }
                distinct.size.toLong()
            }
        }
        return sum
    }

    /** Tamaño estimado a reservar (media por tesela + base). */
    fun estimateBytes(tiles: Long): Long = BASE_BYTES + tiles * AVG_TILE_BYTES
}
