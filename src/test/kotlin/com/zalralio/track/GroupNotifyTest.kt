package com.zalralio.track

import android.app.Notification
import android.app.NotificationManager
import com.zalralio.track.GroupAlerts.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Group notifications: one per alert, ringing once per level, withdrawn when dismissed, memories pruned. */
@RunWith(RobolectricTestRunner::class)
class GroupNotifyTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun al(peak: Kind) = GroupAlerts.Alert(123456, "ana", false, Kind.SEPARADO, peak, 0, false, false, false,
        false, emptyList(), lat = 42.0, lon = -1.0)

    @Test fun ringsOncePerLevelAndWithdrawsWhenDismissed() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val n = { nm.getNotification(7000 + 23456) }       // alert 123456's notification id
        val rings = { n().flags and Notification.FLAG_ONLY_ALERT_ONCE == 0 }
        GroupNotify.update(app, listOf(al(Kind.SEPARADO)))
        assertEquals("⚠ ana has split from the group", n().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(listOf("Got it", "Directions"), n().actions.map { it.title.toString() })
        assertTrue(rings()); assertEquals("123456:1", GroupPrefs.rung)
        // The same level again is posted silently; escalating to PARADO rings again.
        GroupNotify.update(app, listOf(al(Kind.SEPARADO)))
        assertFalse(rings())
        GroupNotify.update(app, listOf(al(Kind.PARADO)))
        assertTrue(rings()); assertEquals("123456:3", GroupPrefs.rung)
        // Dismissed at its level: withdrawn from the drawer.
        GroupPrefs.dismissed = "123456:3"
        GroupNotify.update(app, listOf(al(Kind.PARADO)))
        assertNull(n())
        // Gone from the list: both memories forget it.
        GroupNotify.update(app, emptyList())
        assertEquals("", GroupPrefs.rung); assertEquals("", GroupPrefs.dismissed)
    }
}
