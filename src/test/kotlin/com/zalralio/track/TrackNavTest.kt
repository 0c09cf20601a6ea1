package com.zalralio.track

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.hypot

/** Track maths, nearest-point index and the navigation rules (windows, hysteresis, target, end). */
class TrackNavTest {
    private val m = TrackMath.M_PER_DEG
    private fun track(lat: DoubleArray, lon: DoubleArray, br: BooleanArray = BooleanArray(lat.size)) = Track(lat, lon, br, null)
    /** Along the equator, lon 0..0.05 every 0.001° (51 points, two index blocks). */
    private val line = track(DoubleArray(51), DoubleArray(51) { it * 0.001 })
    /** A U: east along the equator to lon 0.03, 150 m north, back west to lon 0. */
    private val sep = 150 / m
    private val u = track(DoubleArray(62) { if (it < 31) 0.0 else sep }, DoubleArray(62) { (if (it < 31) it else 61 - it) * 0.001 })
    private val gap = track(DoubleArray(4), doubleArrayOf(0.0, 0.01, 0.02, 0.03), booleanArrayOf(false, true, false, false))

    @Test fun mathDistanceBearingAngles() {
        assertEquals(m, TrackMath.distanceM(0.0, 0.0, 1.0, 0.0), 1e-6)
        assertEquals(90.0, TrackMath.bearingDeg(0.0, 0.0, 0.0, 1.0), 1e-9)
        assertEquals(270.0, TrackMath.bearingDeg(0.0, 0.0, 0.0, -1.0), 1e-9)
        assertEquals(180.0, TrackMath.bearingDeg(1.0, 0.0, 0.0, 0.0), 1e-9)
        assertEquals(20.0, TrackMath.angleDiff(10.0, 350.0), 1e-9)
        assertEquals(-20.0, TrackMath.angleDiff(350.0, 10.0), 1e-9)
        // (-180, 180]: both half turns give +180.
        assertEquals(180.0, TrackMath.angleDiff(10.0, 190.0), 1e-9)
        assertEquals(180.0, TrackMath.angleDiff(190.0, 10.0), 1e-9)
    }

    @Test fun indexNearestSkipsGapsAndRangeLimits() {
        val ix = TrackIndex(line)
        ix.nearest(0.0005, 0.0105).let {
            assertEquals(0.0105 * m, it.alongM, 1e-3); assertEquals(0.0005 * m, it.distM, 1e-3)
            assertEquals(0.0105, it.lon, 1e-9); assertEquals(180.0, it.bearingDeg, 1e-6)
        }
        // In the second block, and past the end.
        assertEquals(0.0452 * m, ix.nearest(-0.001, 0.0452).alongM, 1e-3)
        assertEquals(line.lengthM, ix.nearest(0.0, 0.07).alongM, 1e-6)
        // The gap segment 0.01 → 0.02 is never matched: the nearest is its start vertex.
        TrackIndex(gap).nearest(0.0, 0.014).let { assertEquals(0.01, it.lon, 1e-12); assertEquals(0.004 * m, it.distM, 1e-3) }
        // All segments are gaps: the nearest vertex, here the last one.
        val allGap = track(DoubleArray(2), doubleArrayOf(0.0, 0.01), booleanArrayOf(true, false))
        assertEquals(0.01, TrackIndex(allGap).nearest(0.0, 0.009).lon, 1e-12)
        assertNull(TrackIndex(allGap).nearestInRange(0.0, 0.009, 0.0, 10.0))
        // A single point is the nearest, and every point along it.
        val dot = TrackIndex(track(doubleArrayOf(0.0), doubleArrayOf(0.01)))
        assertEquals(0.001 * m, dot.nearest(0.0, 0.011).distM, 1e-3)
        assertEquals(0.01, dot.pointAt(50.0)[1], 0.0)

        val iu = TrackIndex(u)
        // The way back, 150 m away, when the window excludes the way out.
        iu.nearestInRange(0.0, 0.005, 3000.0, 7000.0)!!.let {
            assertEquals(0.055 * m + 150, it.alongM, 0.5); assertEquals(150.0, it.distM, 0.5)
        }
        // Clamped to the window's end.
        iu.nearestInRange(0.0, 0.005, 0.0, 200.0)!!.let {
            assertEquals(200.0, it.alongM, 1e-6); assertEquals(0.005 * m - 200, it.distM, 1e-3)
        }
        assertNull(iu.nearestInRange(0.0, 0.005, 200.0, 100.0))
        assertEquals(0.0, ix.pointAt(-5.0)[1], 0.0)
        assertEquals(0.05, ix.pointAt(1e9)[1], 1e-12)
        assertEquals(0.0105, ix.pointAt(0.0105 * m)[1], 1e-9)
    }

    @Test fun rejoinHysteresisAndLookAhead() {
        val nav = TrackNav(line)
        fun at(northM: Double, speed: Double = 0.0, acc: Double = 0.0) = nav.update(northM / m, 0.01, speed, acc)
        // Off (44 m > 30): REJOIN steers to the nearest point.
        at(44.0).let {
            assertFalse(it.onTrack); assertEquals(0.01, it.targetLon, 1e-9)
            assertEquals(44.0, it.targetDistM, 0.01); assertEquals(180.0, it.targetBearing, 1e-6); assertFalse(it.finished)
        }
        // On at 22 m; look-ahead 60 m + 6 s × 20 m/s.
        at(22.0, 20.0).let { assertTrue(it.onTrack); assertEquals(0.01 + 180 / m, it.targetLon, 1e-9)
            assertEquals(hypot(22.0, 180.0), it.targetDistM, 0.05) }
        // Stays on up to 50 m; look-ahead capped at 250 m.
        at(44.0, 50.0).let { assertTrue(it.onTrack); assertEquals(0.01 + 250 / m, it.targetLon, 1e-9) }
        assertFalse(at(60.0).onTrack)
        // With 80 m accuracy: enters at 50, stays on until 80.
        assertTrue(at(45.0, acc = 80.0).onTrack)
        assertTrue(at(75.0, acc = 80.0).onTrack)
        assertFalse(at(85.0, acc = 80.0).onTrack)
        // The look-ahead stops at the track's end.
        assertEquals(0.05, nav.update(0.0, 0.0499).targetLon, 1e-12)
    }

    @Test fun windowJumpDependsOnMode() {
        fun nav(mode: NavMode) = TrackNav(u).also { it.mode = mode; it.update(0.0, 0.01) }
        // 120 m from the way out (in the window), 30 m from the way back.
        nav(NavMode.FOLLOW).update(120 / m, 0.01).let {
            assertEquals(0.01 * m, it.alongM, 0.5); assertEquals(120.0, it.distToTrackM, 0.5)
            // FOLLOW off the track aims ahead by the distance to it.
            assertEquals(0.01 + 120 / m, it.targetLon, 1e-6); assertEquals(0.0, it.targetLat, 1e-12)
        }
        nav(NavMode.REJOIN).update(120 / m, 0.01).let {
            assertEquals(0.05 * m + 150, it.alongM, 0.5); assertEquals(30.0, it.distToTrackM, 0.5)
        }
        // FOLLOW jumps when the window is > 500 m off and the global match under half of it.
        assertEquals(0.032 * m + 150, nav(NavMode.FOLLOW).update(sep, 0.028).alongM, 0.5)
    }

    @Test fun onlyFollowFinishesNearTheEnd() {
        fun at(mode: NavMode, backM: Double) = TrackNav(u).also { it.mode = mode }.update(sep, backM / m)
        at(NavMode.FOLLOW, 0.0).let {
            assertTrue(it.finished); assertEquals(0.0, it.remainingM, 1e-6)
            // Target closer than 3 m: no distance, the track's own bearing (westward).
            assertEquals(0.0, it.targetDistM, 0.0); assertEquals(270.0, it.targetBearing, 1e-3)
        }
        assertTrue(at(NavMode.FOLLOW, 30.0).finished)
        assertFalse(at(NavMode.FOLLOW, 60.0).finished)
        assertFalse(at(NavMode.REJOIN, 0.0).finished)
        assertEquals(0.0, NavState(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, true, 1020.0, 1000.0, 0.0, false).remainingM, 0.0)
    }
}
