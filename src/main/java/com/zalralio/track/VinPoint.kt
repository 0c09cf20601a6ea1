package com.zalralio.track

/** Un punto numerado con su km y su ubicación sobre la ruta. */
data class VinPoint(val n: Int, val km: Double, val lat: Double, val lon: Double)
