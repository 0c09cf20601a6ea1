/*
 * Checks RoutesLogic's plain functions with no Android host: which ids and GPX paths pass, which
 * listed routes a sync downloads or removes given a saved index of update stamps and the ids on
 * disk, and each route's subtitle in English and Spanish. The item helper fills a route with 12.34
 * km, 5 entries and stamp B, so each test changes only the field it examines. The @After method
 * puts L back to English, since L keeps its language from one test to the next.
 */
package com.zalralio.track

import com.zalralio.track.RoutesLogic.Item
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Routes: safe ids and paths, what a sync downloads or removes, and each route's subtitle. */
class RoutesLogicTest {
    private fun item(id: String, upd: String = "B", gpx: String = "/api/rutas/$id.gpx", km: Double = 12.34, entries: Int = 5) =
        Item(id, "R $id", km, entries, upd, gpx)
    @After fun english() = L.set(L.EN)

    @Test fun safeIdsAndPaths() {
        assertTrue(RoutesLogic.safeId("ab-1_Z")); assertTrue(RoutesLogic.safeId("a".repeat(64)))
        // 64 characters pass and 65 fail, so the limit sits exactly there; an empty id fails too.
        assertFalse(RoutesLogic.safeId("")); assertFalse(RoutesLogic.safeId("a".repeat(65)))
        assertFalse(RoutesLogic.safeId("a.b")); assertFalse(RoutesLogic.safeId("añ")); assertFalse(RoutesLogic.safeId("a/b"))
        assertTrue(RoutesLogic.safePath("/api/rutas/r1.gpx"))
        assertFalse(RoutesLogic.safePath("/api/rutas/../cuenta")); assertFalse(RoutesLogic.safePath("/api/rutas//x"))
        assertFalse(RoutesLogic.safePath("/api/otra/r1.gpx")); assertFalse(RoutesLogic.safePath("https://x/api/rutas/r1.gpx"))
    }

    @Test fun downloadWhatIsMissingOrChangedRemoveWhatIsGone() {
        // bad.id and badpath fail the safety checks, so neither is downloaded even though neither
        // is on disk.
        val items = listOf(item("same"), item("changed"), item("missing"), item("bad.id"), item("badpath", gpx = "/api/rutas/../x"))
        // changed has stamp A saved against B listed; missing is indexed but not on disk; same
        // matches on both.
        val index = mapOf("same" to "B", "changed" to "A", "missing" to "B")
        val onDisk = setOf("same", "changed", "old")
        assertEquals(listOf("changed", "missing"), RoutesLogic.toDownload(items, index, onDisk).map { it.id })
        // Only old is on disk yet absent from the list.
        assertEquals(setOf("old"), RoutesLogic.toRemove(items, onDisk))
        assertTrue(RoutesLogic.isCurrent(items[0], index, onDisk))
        assertFalse(RoutesLogic.isCurrent(items[1], index, onDisk))
        assertFalse(RoutesLogic.isCurrent(items[2], index, onDisk))
    }

    @Test fun subtitleShowsKmEntriesAndState() {
        L.set(L.EN)
        // 12.34 km shows with one decimal, 12.3, and with a decimal comma in Spanish; 0 entries
        // leaves the boxes part out.
        assertEquals("12.3 km · 5 boxes · on the phone", RoutesLogic.subtitle(item("a"), current = true, onDisk = true))
        assertEquals("12.3 km · not downloaded", RoutesLogic.subtitle(item("a", entries = 0), false, false))
        L.set(L.ES)
        assertEquals("12,3 km · hay una versión nueva", RoutesLogic.subtitle(item("a", entries = 0), false, true))
        assertEquals("12,3 km · 5 viñetas · sin descargar", RoutesLogic.subtitle(item("a"), false, false))
    }
}
