package com.zalralio.track

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** GPX reading: which points make the line, bad points, segment breaks, the name, Vin points. */
class GpxTest {
    private fun pts(t: Track) = (0 until t.size).map { t.lat[it] to t.lon[it] }
    private val trk2 = """<trk><trkseg><trkpt lat="0" lon="0"/><trkpt lat="0" lon="1"/></trkseg></trk>"""

    @Test fun segmentsDuplicatesNamesAndReverse() {
        val t = Gpx.parse("""<gpx:gpx><metadata><name>Meta</name></metadata>
            <wpt lat="1" lon="1"><name>W</name></wpt>
            <gpx:trk><gpx:name> Ruta &amp;lt;1&amp;gt; &quot;A&quot; </gpx:name><gpx:trkseg>
            <gpx:trkpt lat="40" lon="-3"/><trkpt lat='40.1' lon='-3'></trkpt><trkpt lat="40.1" lon="-3"/>
            </gpx:trkseg><trkseg><trkpt lat="40.2" lon="-3"/><trkpt lat="40.3" lon="-3"/></trkseg></gpx:trk></gpx:gpx>""")!!
        // The repeated 40.1 is dropped and its segment-end flag moves to the kept one.
        assertEquals(listOf(40.0 to -3.0, 40.1 to -3.0, 40.2 to -3.0, 40.3 to -3.0), pts(t))
        assertEquals(listOf(false, true, false, false), t.breakAfter.toList())
        // Metadata and waypoint names are not the track's; &amp; is unescaped last.
        assertEquals("Ruta &lt;1&gt; \"A\"", t.name)
        // A name in a CDATA section keeps its text.
        assertEquals("Ruta <A>", Gpx.parse("<trk><name><![CDATA[Ruta <A>]]></name><trkseg>" +
            "<trkpt lat=\"1\" lon=\"1\"/><trkpt lat=\"1.1\" lon=\"1\"/></trkseg></trk>")!!.name)
        // The gap 40.1 → 40.2 adds no distance: two 0.1° meridian steps.
        assertEquals(t.cumM[1], t.cumM[2], 0.0)
        assertEquals(0.2 * TrackMath.M_PER_DEG, t.lengthM, 1e-6)

        val r = Track(doubleArrayOf(0.0, 1.0, 2.0, 3.0), DoubleArray(4), booleanArrayOf(true, false, false, false),
            "N", listOf(VinPoint(1, 1.0, 0.0, 0.0))).reversed()
        assertEquals(listOf(3.0, 2.0, 1.0, 0.0), r.lat.toList())
        assertEquals(listOf(false, false, true, false), r.breakAfter.toList())
        assertEquals("N", r.name)
        assertTrue(r.vinPoints.isEmpty())
        assertEquals(2 * TrackMath.M_PER_DEG, r.lengthM, 1e-6)
    }

    @Test fun fallbackOrderAndBadPoints() {
        // One track point is not enough: the routes are used, with a break between the two <rte>.
        val t = Gpx.parse("""<trk><trkseg><trkpt lat="1" lon="1"/></trkseg></trk>
            <rte><name></name><name>R</name><rtept lat="2" lon="2"/><rtept lat="abc" lon="2"/><rtept lat="91" lon="2"/>
            <rtept lat="2.5"/><rtept lat="1e" lon="3"/><rtept lat="3" lon="181"/><rtept lat="3" lon="3"/></rte>
            <rte><rtept lat="4" lon="4"/><rtept lat="5" lon="5"/></rte>""")!!
        assertEquals(listOf(2.0 to 2.0, 3.0 to 3.0, 4.0 to 4.0, 5.0 to 5.0), pts(t))
        assertEquals(listOf(false, true, false, false), t.breakAfter.toList())
        assertEquals("R", t.name)
        // Waypoints only: they make the line, their names are not Vin points, and a self-closed
        // <trk/> opens no level for the name.
        val w = Gpx.parse("""<trk/><name>X</name><wpt lat="1" lon="1"><name>1 2</name></wpt><wpt lat="2" lon="2"/>""")!!
        assertEquals(listOf(1.0 to 1.0, 2.0 to 2.0), pts(w))
        assertNull(w.name)
        assertTrue(w.vinPoints.isEmpty())
        // Nothing drawable.
        assertNull(Gpx.parse(""))
        assertNull(Gpx.parse("""<trkpt lat="1" lon="1"/>"""))
        assertNull(Gpx.parse("""<trkpt lat="1" lon="1"/><trkpt lat="1" lon="1"/>"""))
    }

    @Test fun vinPointsFromNamedWaypoints() {
        val t = Gpx.parse(trk2 + """
            <wpt lat="0.5" lon="0.1"><name>12 3,5</name></wpt>
            <wpt lat="0.6" lon="0.2"><name> 3 1.25 </name></wpt>
            <wpt lat="0.7" lon="0.3"><name>3 9</name></wpt>
            <wpt lat="0.8" lon="0.4"><name>Gasolinera</name></wpt>
            <wpt lat="0.9" lon="0.5"/><name>7 1</name>
            <wpt lat="1.0" lon="0.6"><name>12345 1</name></wpt>""")!!
        // First of a repeated number wins; sorted by number; a name after a self-closed <wpt/>
        // is nobody's; more than 4 digits is no Vin.
        assertEquals(listOf(VinPoint(3, 1.25, 0.6, 0.2), VinPoint(12, 3.5, 0.5, 0.1)), t.vinPoints)
    }
}
