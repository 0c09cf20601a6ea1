/*
 * Runs the long-press route job end to end: a fix seeds the map camera, a long press on the map
 * opens the route dialog, the kind buttons change its description and colors, and confirming loads
 * the returned route as the track. The straight distance is read from the dialog's text and reused
 * to build the expected toast and to find the distance in the panel. The last check reads the
 * chosen kind back from the activity's preferences.
 */
package com.zalralio.track

import android.Manifest
import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Job 11: a long press on the map, the kind picked in the dialog, the route loaded as the track. */
@RunWith(RobolectricTestRunner::class)
class RouteToJobTest {
    @Test
    fun longPressRoutesToThePoint() {
        Backend.signIn("pablo.ruta@example.com")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 42.0; longitude = -1.0; accuracy = 5f; time = System.currentTimeMillis() }
        // Known before the map is ready, so the camera starts on it; then a live fix.
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.simulateLocation(fix)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        lm.simulateLocation(fix)
        val map = views(a.window.decorView).first { it is MapView }
        val t = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        // One second of fake time between down and up at the same pixel makes this a long press,
        // not a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100f, 100f, 0))
        settle()

        val d = ShadowAlertDialog.getLatestAlertDialog()
        val dv = d.window!!.decorView
        // Only the distance part before " in a straight line" is kept, to be matched later in the
        // toast and the panel.
        val straight = texts(dv).single { it.contains(" in a straight line · CAP ") }.substringBefore(" in a straight line")
        // Nothing chosen before: off-road, medium.
        assertTrue("Dirt tracks and trails of every kind, with no single track. Tarmac only to link them." in texts(dv))
        tap(dv, "On-road")
        assertTrue("Tarmac only. Secondary and local roads; avoids motorways and national roads." in texts(dv))
        val button = { s: String -> views(dv).filterIsInstance<TextView>().single { it.text.toString() == s } }
        // The selected kind and the other are told apart here only by their text color.
        assertEquals(0xFF1A1200.toInt(), button("On-road").currentTextColor)
        assertEquals(0xFFECE9E3.toInt(), button("Off-road").currentTextColor)

        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The stand-in draws a straight line: its length is the straight distance, none of it on dirt.
        val summary = "On-road route · medium: $straight · 0 % on dirt"
        // The route comes back from background work, so the toast is awaited for up to 10 000 ms
        // rather than read at once.
        assertTrue(settle(10_000) { ShadowToast.getTextOfLatestToast() == summary })
        val panel = texts(a.window.decorView)
        assertTrue(panel.toString(), "ON THE TRACK · REMAINING" in panel && straight in panel)
        // Read from MainActivity.PREFS in private mode, proving the chosen kind was written to
        // settings.
        assertEquals("onroad", app.getSharedPreferences(MainActivity.PREFS, 0).getString(MainActivity.P_RT_KIND, null))
    }
}
