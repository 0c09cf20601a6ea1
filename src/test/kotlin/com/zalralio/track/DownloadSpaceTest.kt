/*
 * Checks the download free-space rules: how an estimate and the free bytes give a fit, the level
 * and pause/resume thresholds, which error texts mean a full disk, how often space is re-checked,
 * and the size and warning texts. DownloadSpace is called through pure functions except for one
 * Monitor, which keeps the last check between calls. L is global language state, so each test that
 * changes it is followed by a reset.
 */
package com.zalralio.track

import com.zalralio.track.DownloadSpace.Fit
import com.zalralio.track.DownloadSpace.Level
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Free-space rules for map downloads: fit, levels, pause/resume hysteresis, checks' pace, texts. */
class DownloadSpaceTest {
    /**
     * Decimal megabyte: size(150 * mb) must print "150 MB", so the sizes use 1,000,000 bytes, not
     * 2^20.
     */
    private val mb = 1_000_000L
    @After fun english() = L.set(L.EN)

    @Test fun checkFitsOnWhatWouldBeLeft() {
        fun fit(est: Long, free: Long) = DownloadSpace.check(est, free)
        // The need is 1.5 × the estimate: 400 MB gives 600 MB, and 1200 − 600 leaves 600 MB, at or
        // above the 500 MB mark, so OK.
        fit(400 * mb, 1200 * mb).let { assertEquals(Fit.OK, it.fit); assertEquals(600 * mb, it.needBytes); assertEquals(600 * mb, it.leftBytes) }
        // 900 − 600 leaves 300 MB, between 100 and 500, so TIGHT.
        assertEquals(Fit.TIGHT, fit(400 * mb, 900 * mb).fit)
        assertEquals(Fit.NO_SPACE, fit(400 * mb, 650 * mb).fit)
        // 100 MB free is less than the 600 MB needed, so what would be left is negative; that is
        // still NO_SPACE.
        assertEquals(Fit.NO_SPACE, fit(400 * mb, 100 * mb).fit)
        // Boundaries: exactly 100 MB left is tight, exactly 500 MB is fine.
        assertEquals(Fit.TIGHT, fit(0, 100 * mb).fit)
        assertEquals(Fit.OK, fit(0, 500 * mb).fit)
        // A free count of −1 means it could not be read: the fit is UNKNOWN and leftBytes passes
        // the −1 through.
        fit(400 * mb, -1).let { assertEquals(Fit.UNKNOWN, it.fit); assertEquals(-1L, it.leftBytes) }
        // A negative estimate is clamped to a need of 0.
        assertEquals(0L, DownloadSpace.needBytes(-5))
        assertEquals(2L, DownloadSpace.needBytes(1))            // 1.5 rounded up
    }

    @Test fun levelsPauseResumeAndNoSpaceErrors() {
        assertEquals(Level.OK, DownloadSpace.level(-1))
        assertEquals(Level.CRITICAL, DownloadSpace.level(100 * mb - 1))
        assertEquals(Level.LOW, DownloadSpace.level(100 * mb))
        assertEquals(Level.LOW, DownloadSpace.level(500 * mb - 1))
        assertEquals(Level.OK, DownloadSpace.level(500 * mb))
        assertFalse(DownloadSpace.mustStop(-1)); assertTrue(DownloadSpace.mustStop(0))
        assertTrue(DownloadSpace.mustStop(100 * mb - 1)); assertFalse(DownloadSpace.mustStop(100 * mb))
        // Resuming needs 150 MB, more than the 100 MB that pauses.
        assertTrue(DownloadSpace.canResume(-1)); assertFalse(DownloadSpace.canResume(150 * mb - 1))
        assertTrue(DownloadSpace.canResume(150 * mb))
        // Any of these four full-disk forms counts; a null message never does.
        assertTrue(DownloadSpace.isNoSpaceError("SQLiteFullException: database or Disk Is Full (code 13)"))
        assertTrue(DownloadSpace.isNoSpaceError("SQLITE_FULL"))
        assertTrue(DownloadSpace.isNoSpaceError("write failed: ENOSPC"))
        assertTrue(DownloadSpace.isNoSpaceError("No space left on device"))
        assertFalse(DownloadSpace.isNoSpaceError("Permission denied")); assertFalse(DownloadSpace.isNoSpaceError(null))
    }

    @Test fun monitorPaceSizesAndTexts() {
        val mon = DownloadSpace.Monitor()
        // A new Monitor is due at once. After mark(clock 10,000, 30 MB), 15 MB more at +3,000 is
        // not due, 20 MB more is, and +5,000 is due even with only 15 MB more.
        assertTrue(mon.due(0, 0))
        mon.mark(10_000, 30 * mb)
        assertFalse(mon.due(13_000, 45 * mb))
        assertTrue(mon.due(13_000, 50 * mb))
        assertTrue(mon.due(15_000, 45 * mb))
        // In Spanish the decimal separator is a comma; 999 bytes already rounds up to "1 kB".
        L.set(L.ES)
        assertEquals("?", DownloadSpace.size(-1))
        assertEquals("1 kB", DownloadSpace.size(999))
        assertEquals("150 MB", DownloadSpace.size(150 * mb))
        assertEquals("1,2 GB", DownloadSpace.size(1234 * mb))
        L.set(L.EN)
        assertEquals("1.2 GB", DownloadSpace.size(1234 * mb))
        // The tight text reuses check's numbers: a need of ~600 MB, 900 MB free and ~300 MB left,
        // plus the 100 MB pause mark.
        assertEquals("It's tight: the download will take up to ~600 MB and there are 900 MB free (~300 MB would be left). " +
            "If it drops below 100 MB, the download pauses by itself.",
            DownloadSpace.tightText(DownloadSpace.check(400 * mb, 900 * mb)))
        assertEquals("There are 120 MB free: at least 150 MB are needed to keep downloading.\n\n" +
            "Delete zones you don't use (Maps button → Delete) or free up space on the phone (photos, videos, apps).",
            DownloadSpace.cannotResumeText(120 * mb))
    }
}
