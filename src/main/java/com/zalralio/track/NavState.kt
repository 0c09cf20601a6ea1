/*
 * Bundles one position measured against a track: nearest point, target, progress, total length,
 * and on-track and finished flags.
 */
package com.zalralio.track

import kotlin.math.max

/**
 * Navigation snapshot of a position relative to the track.
 */
data class NavState(
    val distToTrackM: Double, // metres from the fix to the track
    val nearLat: Double,      // nearest point on the track
    val nearLon: Double,
    val targetLat: Double,
    val targetLon: Double,
    val targetBearing: Double,
    val targetDistM: Double,
    val onTrack: Boolean,
    val alongM: Double,       // progress along the track, metres
    val lengthM: Double,      // total track length, metres
    val trackBearing: Double,
    val finished: Boolean,
) {
    /**
     * Clamped at zero, so along 1020 m on a 1000 m track gives 0 rather than -20.
     */
    val remainingM: Double get() = max(0.0, lengthM - alongM)
}
