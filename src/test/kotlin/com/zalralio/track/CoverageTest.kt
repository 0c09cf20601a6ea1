package com.zalralio.track

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Offline coverage: uncovered stretches, the trip corridor's grid cells, tile counts, zone metadata. */
class CoverageTest {
    private val m = TrackMath.M_PER_DEG
    private fun line(vararg lon: Double, lat: Double = 0.0) = Track(DoubleArray(lon.size) { lat }, lon, BooleanArray(lon.size), null)
    private fun assertRects(exp: List<Rect>, got: List<Rect>) {
        assertEquals(exp.size, got.size)
        exp.zip(got).forEach { (a, b) ->
            assertEquals(listOf(a.s, a.w, a.n, a.e).toString(), 0.0,
                maxOf(Math.abs(a.s - b.s), Math.abs(a.w - b.w), Math.abs(a.n - b.n), Math.abs(a.e - b.e)), 1e-9)
        }
    }

    @Test fun uncoveredStretchesArePaddedAndClamped() {
        val t = line(0.0, 0.01)                       // 1111.95 m, samples every 100 m, then the end
        val total = t.lengthM
        val a1 = Rect(-1.0, -1.0, 1.0, 0.0045)        // samples 0..500 m
        val a2 = Rect(-1.0, 0.0071, 1.0, 0.0101)      // samples 800 m..end
        // Samples 600 and 700 fall between the areas (inside their union box): 550..750.
        val gaps = Coverage.uncovered(t, listOf(a1, a2))
        assertEquals(listOf(Stretch(550.0, 750.0)), gaps)
        assertEquals(200.0, Coverage.totalM(gaps), 0.0)
        assertEquals(listOf(Stretch(0.0, total)), Coverage.uncovered(t, emptyList()))
        assertEquals(listOf(Stretch(550.0, total)), Coverage.uncovered(t, listOf(a1)))
        // Only the end point (past the 1100 m sample) is outside.
        assertEquals(listOf(Stretch(total - 50, total)), Coverage.uncovered(t, listOf(Rect(-1.0, -1.0, 1.0, 0.00995))))
        assertTrue(Coverage.uncovered(line(0.0), emptyList()).isEmpty())

        val seen = ArrayList<Double>()
        Coverage.forEachSample(line(0.0, 250 / m), 100.0) { d, _, _ -> seen.add(d) }
        assertEquals(4, seen.size)
        assertEquals(listOf(0.0, 100.0, 200.0), seen.take(3)); assertEquals(250.0, seen[3], 1e-9)
        assertTrue(Rect(0.0, 0.0, 1.0, 1.0).contains(1.0, 0.0))
    }

    @Test fun corridorKeepsCellsWithinTheRadiusAndDropsExcluded() {
        // Near the corner of four cells: at 100 m all four are reached (corner ≈ 78 m away)…
        val c = line(0.0095, 0.00951, lat = 0.0095)
        assertRects(listOf(Rect(0.0, 0.0, 0.01, 0.02), Rect(0.01, 0.0, 0.02, 0.02)), Corridor.build(c, 100.0))
        // …at 60 m the diagonal cell is out, the side ones (≈ 55 m) in.
        assertRects(listOf(Rect(0.0, 0.0, 0.01, 0.02), Rect(0.01, 0.0, 0.02, 0.01)), Corridor.build(c, 60.0))
        // One row, columns 4..6 merged; with column 5 excluded it splits in two.
        val row = line(0.045, 0.065, lat = 0.005)
        assertRects(listOf(Rect(0.0, 0.04, 0.01, 0.07)), Corridor.build(row, 100.0))
        assertRects(listOf(Rect(0.0, 0.04, 0.01, 0.05), Rect(0.0, 0.06, 0.01, 0.07)),
            Corridor.build(row, 100.0, listOf(Rect(-0.001, 0.0499, 0.011, 0.0601))))
        // A track with no points yet has no corridor.
        assertTrue(Corridor.build(line(), 100.0).isEmpty())
    }

    @Test fun tileNumbersAndCounts() {
        assertEquals(1, Tiles.x(0.0, 1)); assertEquals(1, Tiles.x(180.0, 1)); assertEquals(0, Tiles.x(-180.0, 1))
        assertEquals(1, Tiles.y(0.0, 1)); assertEquals(0, Tiles.y(90.0, 1)); assertEquals(1, Tiles.y(-90.0, 1))
        // Rect(38..39 N, 4..3 W) is one tile at z4 (7,6) and at z5 (15,12); overlaps count once.
        val r = Rect(38.0, -4.0, 39.0, -3.0)
        assertEquals(2, Tiles.count(listOf(r, r), 4, 5))
        assertEquals(0, Tiles.count(listOf(r), 5, 4))
        // The world, twice: 256 distinct tiles at z4; above 3 000 000 at z14 the plain sum is used.
        val world = Rect(-90.0, -180.0, 90.0, 180.0)
        assertEquals(256, Tiles.count(listOf(world, world), 4, 4))
        assertEquals(2L * 16384 * 16384, Tiles.count(listOf(world, world), 14, 14))
        assertEquals(5_800_000, Tiles.estimateBytes(100))
    }

    @Test fun zoneMetaRoundTripAndDefaults() {
        L.set(L.EN)
        val z = ZoneMeta("Bardenas", "traza", listOf(Rect(42.0, -1.7, 42.3, -1.3), Rect(1.0, 2.0, 3.0, 4.0)),
            10, 20, 5, 13, "https://s/style", 7)
        assertEquals(z, ZoneMeta.fromBytes(z.toBytes()))
        assertEquals("[42,-1.7,42.3,-1.3]", JSONObject(String(z.toBytes())).getJSONArray("rects").getJSONArray(0).toString())
        assertEquals(ZoneMeta("Zone", "zona", listOf(Rect(1.0, 2.0, 3.0, 4.0)), 0, 0, 4, 14,
            "https://tiles.openfreemap.org/styles/liberty", -1), ZoneMeta.fromBytes("""{"rects":[[1,2,3,4]]}""".toByteArray()))
        assertNull(ZoneMeta.fromBytes(null))
        assertNull(ZoneMeta.fromBytes("{\"name\":\"x\"}".toByteArray()))
        assertNull(ZoneMeta.fromBytes("""{"rects":[[1,2,3]]}""".toByteArray()))
        assertNull(ZoneMeta.fromBytes("no json".toByteArray()))
    }
}
