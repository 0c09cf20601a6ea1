package com.zalralio.track

/** One projection of a point onto the track. */
data class Nearest(
    val distM: Double,  // distance to the track, metres
    val lat: Double,
    val lon: Double,
    val alongM: Double, // metres from the start of the track
    val bearingDeg: Double,
)
