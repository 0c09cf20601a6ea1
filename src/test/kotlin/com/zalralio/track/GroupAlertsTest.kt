/*
 * Checks the pure rules behind group alerts: which alerts are pending and which should ring, given
 * the stored id→level memories; the user's own alert; its colour; the title and detail lines; and
 * the own-alert texts. It also covers packing those memories into a string and reading invite
 * links. Alerts are built by one helper with defaults, and the expected texts are mostly in
 * Spanish, so the language is reset after each test.
 */
package com.zalralio.track

import com.zalralio.track.GroupAlerts.Alert
import com.zalralio.track.GroupAlerts.Kind
import com.zalralio.track.GroupAlerts.Tone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Group alert rules: what shows and rings, own alert, tone, texts, memories and invite links (Spanish texts). */
class GroupAlertsTest {
    /**
     * Builds a SEPARADO alert by "ana", seen by "luis" and "eva". Alert's constructor takes ok
     * before seen, so the named arguments here are passed in that order.
     */
    private fun al(id: Long, kind: Kind = Kind.SEPARADO, peak: Kind = kind, mine: Boolean = false, since: Int = 0,
                   resolved: Boolean = false, left: Boolean = false, seen: Boolean = false, ok: Boolean = false,
                   gapM: Int? = null, where: String? = null, along: Boolean = false, offM: Int? = null,
                   stoppedMin: Int? = null, lat: Double? = null, lon: Double? = null, ageS: Int? = null) =
        Alert(id, "ana", mine, kind, peak, since, resolved, left, ok, seen, listOf("luis", "eva"),
            gapM, where, along, offM, stoppedMin, lat, lon, ageS)
    /**
     * Resets the global language that titlesDetailsAndOwnTexts and memoriesAndLinks switch to
     * Spanish.
     */
    @After fun english() = L.set(L.EN)

    @Test fun pendingRingMineAndTone() {
        val alerts = listOf(al(1, since = 10), al(2, peak = Kind.PARADO, since = 5), al(3, Kind.SOS, since = 1),
            al(4, mine = true), al(5, seen = true), al(6, Kind.FUERA_RUTA, resolved = true, since = 99),
            al(7, Kind.FUERA_RUTA, since = 50), al(8, Kind.FUERA_RUTA, since = 20))
        // 1 was dismissed at its level; 2 was dismissed at 1 but has escalated to PARADO.
        val pending = GroupAlerts.pending(alerts, mapOf(1L to 1, 2L to 1))
        assertEquals(listOf(3L, 2L, 7L, 8L, 6L), pending.map { it.id })
        // 2 already rang at level 3 and 6 is resolved, so neither rings. 7 rang at 1 but rings
        // again, so its FUERA_RUTA level is above 1.
        assertEquals(listOf(3L, 7L, 8L), GroupAlerts.toRing(pending, mapOf(2L to 3, 7L to 1)).map { it.id })
        val mine = listOf(al(11, Kind.SOS, mine = true), al(12, Kind.PARADO, mine = true, resolved = true),
            al(13, mine = true), al(14, Kind.PARADO, mine = true), al(15, mine = true))
        // The own SOS 11, the resolved 12 and the dismissed 13 are passed over, and PARADO 14 is
        // picked ahead of SEPARADO 15.
        assertEquals(14L, GroupAlerts.mine(mine, mapOf(13L to 1))?.id)
        assertNull(GroupAlerts.mine(alerts.take(3), emptyMap()))
        assertEquals(Tone.GREEN, GroupAlerts.tone(al(1, Kind.SOS, resolved = true)))
        assertEquals(Tone.RED, GroupAlerts.tone(al(1, Kind.PARADO)))
        assertEquals(Tone.AMBER, GroupAlerts.tone(al(1, Kind.SEPARADO, peak = Kind.PARADO)))
        // Guiding needs both coordinates and an alert that is neither the user's own nor from
        // someone who has left.
        assertTrue(GroupAlerts.canGuide(al(1, lat = 1.0, lon = 1.0)))
        assertFalse(GroupAlerts.canGuide(al(1, lat = 1.0)))
        assertFalse(GroupAlerts.canGuide(al(1, left = true, lat = 1.0, lon = 1.0)))
        assertFalse(GroupAlerts.canGuide(al(1, mine = true, lat = 1.0, lon = 1.0)))
    }

    @Test fun titlesDetailsAndOwnTexts() {
        L.set(L.ES)
        assertEquals("ana ha dejado de compartir su posición", GroupAlerts.title(al(1, Kind.SOS, resolved = true, left = true)))
        assertEquals("✓ ana ya no pide ayuda", GroupAlerts.title(al(1, Kind.SOS, resolved = true)))
        assertEquals("🛑 ana lleva 0 min parado y solo", GroupAlerts.title(al(1, Kind.PARADO)))
        assertEquals("⚠ ana se ha quedado atrás", GroupAlerts.title(al(1, where = "behind")))
        assertEquals("⚠ ana se ha separado del grupo", GroupAlerts.title(al(1, where = "x")))
        // Due north but a hair west: bearing 359.6° rounds to 360, shown as 000.
        val a = al(1, ok = true, gapM = 1234, along = true, offM = 40, lat = 0.01, lon = -0.00007, ageS = 150)
        val pos = listOf("Está a 1,1 km de ti · CAP 000°", "Última posición hace 2 min", "Visto por: luis, eva")
        assertEquals(listOf("Dice que está bien", "A 1,2 km del grupo, por la ruta", "A 40 m del track") + pos,
            GroupAlerts.details(a, 0.0, 0.0))
        // Once resolved, the "is OK" line and the group-gap line go away, while the position lines
        // stay.
        assertEquals(pos, GroupAlerts.details(al(1, resolved = true, ok = true, gapM = 5, lat = 0.01, lon = -0.00007, ageS = 150), 0.0, 0.0))
        // Someone who has left keeps only the "seen by" line, even with a position and a gap.
        assertEquals(listOf("Visto por: luis, eva"), GroupAlerts.details(al(1, left = true, gapM = 5, lat = 1.0, lon = 1.0, ageS = 900), 0.0, 0.0))
        // Without along the gap reads "en línea recta". With no own position and an age of 119 s,
        // neither a distance line nor an age line appears.
        assertEquals(listOf("A 5 m del grupo, en línea recta", "Visto por: luis, eva"),
            GroupAlerts.details(al(1, Kind.FUERA_RUTA, gapM = 5, lat = 1.0, lon = 1.0, ageS = 119), null, null))
        assertEquals("Llevas 0 min parado y lejos del grupo. ¿Estás bien?", GroupAlerts.mineText(al(1, Kind.PARADO)))
        assertEquals("Te has salido de la ruta (a 250 m del track). Tu grupo ya lo sabe.", GroupAlerts.mineText(al(1, Kind.FUERA_RUTA, offM = 250)))
        assertEquals("Te has quedado atrás: el grupo va 1,5 km por delante. Ya les hemos avisado.",
            GroupAlerts.mineText(al(1, gapM = 1500, where = "behind")))
        // With no gapM the distance prints as 0 m.
        assertEquals("Te has separado del grupo (a 0 m). Ya les hemos avisado.", GroupAlerts.mineText(al(1)))
        // The metres-or-km choice is made on the raw value: 999.6 stays in metres and only then
        // rounds to "1000 m".
        assertEquals("999 m", GroupAlerts.dist(999.4)); assertEquals("1000 m", GroupAlerts.dist(999.6))
        assertEquals("Carretera · separación 800 m · parado 10 min", GroupAlerts.settingsLabel("carretera", 800, 10))
        // Any kind other than "carretera" is labelled Pista; 1500 m prints as "1,5 km".
        assertEquals("Pista · separación 1,5 km · parado 5 min", GroupAlerts.settingsLabel("otra", 1500, 5))
        L.set(L.EN)
        assertEquals("1.2 km", GroupAlerts.dist(1234.0))
    }

    @Test fun memoriesAndLinks() {
        // Entries that don't parse as id:level ("x:1", "8", the blank tail) are skipped, and a
        // later 9 replaces the earlier one.
        assertEquals(mapOf(7L to 2, 9L to 3), GroupAlerts.unpack("7:2,9:4,x:1,8,9:3, "))
        assertEquals(emptyMap<Long, Int>(), GroupAlerts.unpack(null))
        // Packing keeps the map's iteration order, so a linked map gives a stable string.
        assertEquals("7:2,9:4", GroupAlerts.pack(linkedMapOf(7L to 2, 9L to 4)))
        // Pruning keeps only memories whose id is still among the alerts.
        assertEquals(mapOf(2L to 1), GroupAlerts.prune(mapOf(2L to 1, 99L to 4), listOf(al(2), al(3))))
        for (ok in listOf("https://h.example/g/abcd-efgh-ij", " roadbookmaker://grupo/ABCDEFGHIJ/ ",
                "http://h/g/ABCDEFGHIJ?from=x", "https://h/g/ABCDE-FGHIJ#a"))
            assertEquals(ok, "ABCDEFGHIJ", GroupAlerts.codeFromLink(ok))
        // Rejected: a bare code, a code of 12 or 9 characters, another path segment, another
        // scheme, an extra path level, or the custom scheme with host "g".
        for (bad in listOf(null, "ABCDEFGHIJ", "https://h/g/ABCDEFGHIJKL", "https://h/g/ABCDEFGHI", "https://h/x/ABCDEFGHIJ",
                "ftp://h/g/ABCDEFGHIJ", "https://h/g/ABCDEFGHIJ/more", "roadbookmaker://g/ABCDEFGHIJ"))
            assertNull(bad, GroupAlerts.codeFromLink(bad))
        // A base URL with a trailing slash does not give a double slash.
        assertEquals("https://h.example/g/ABCDEFGHIJ", GroupAlerts.inviteUrl("https://h.example/", "ABCDEFGHIJ"))
        L.set(L.ES)
        val text = GroupAlerts.inviteText("ABCDEFGHIJ", "https://h/g/ABCDEFGHIJ")
        // The invite text holds the link on its own line and ends with the code grouped 4-4-2.
        assertTrue(text, "\n👉 https://h/g/ABCDEFGHIJ\n" in text && text.endsWith(" ABCD-EFGH-IJ"))
        // Coordinates are rounded to six decimals with a dot even while Spanish is set.
        assertTrue(GroupAlerts.mapsUrl(40.1234567, -3.0).contains("destination=40.123457,-3.000000&"))
    }
}
