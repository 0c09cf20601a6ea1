/*
 * Drives MainActivity and the screens it opens under Robolectric as a rider would: each test opens
 * an activity, taps views by their text, feeds simulated GPS fixes or key events, then checks the
 * texts on screen. The @Before method grants location and notification permissions, gives the
 * files directory free storage and the active network internet capability, and clears a static
 * flag in OfflineMaps. The helpers share the top field: open sets it, and views, texts and tap
 * look only at that activity's window and its dialogs. Each helper that acts ends with idle, so
 * work posted by the app's threads has run before the next assertion.
 */
package com.zalralio.track

import android.Manifest
import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/** The jobs that run from MainActivity and the screens it opens, as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    /**
     * Looked up on each use, so it returns the application Robolectric created for the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Resolved against the working directory of the test run, so the stubs folder must sit under
     * it.
     */
    private val gpx = Uri.fromFile(File("stubs/backend/routes/bardenas.gpx").absoluteFile)

    @Before
    fun phone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        // Registers 4,000,000 blocks for filesDir, 2,000,000 of them free and available, so StatFs
        // queries on it report room.
        ShadowStatFs.registerStats(app.filesDir, 4_000_000, 2_000_000, 2_000_000)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The app's singletons outlive a test here, and a repaint OfflineMaps had posted in an
        // earlier test was dropped with that test's looper.
        OfflineMaps::class.java.getDeclaredField("notifyPending").apply { isAccessible = true }.setBoolean(null, false)
    }


    /** Lets [ms] of time pass on the main looper, after the app's worker threads have answered. */
    private fun idle(ms: Long = 0) {
        // Sleeping 10 ms before each of the ten idles gives worker threads time to post results
        // for the next idle to run; one idle alone could run before they answer.
        repeat(10) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        // Then advances the fake clock by ms, running delayed messages that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /**
     * Set only by open, so lookups follow the last opened activity even while an earlier one is
     * still alive.
     */
    private lateinit var top: Activity

    /**
     * setup takes the activity through create, start and resume and makes it visible; it becomes
     * top before idle runs.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent? = null): T =
        Robolectric.buildActivity(c, i).setup().get().also { top = it; idle() }

    /**
     * A VIEW intent on the GPX file, as another app would hand it over; the prompt it raises is
     * dismissed, and tap fails the test if no Not now shows.
     */
    private fun withGpx() = open(MainActivity::class.java, Intent(Intent.ACTION_VIEW).setDataAndType(gpx, "application/gpx+xml"))
        .also { tap("Not now") }

    private fun views(): List<View> {
        val g = WindowManagerGlobal.getInstance()
        val out = ArrayList<View>()
        fun walk(v: View) {
            // A hidden view is skipped with its whole subtree, so texts and tap only see what is
            // on screen.
            if (!v.isShown) return
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // The top activity's window and its dialogs.
        g.viewRootNames.mapNotNull { g.getRootView(it) }.filter { r ->
            r == top.window.decorView || generateSequence(r.context) { (it as? ContextWrapper)?.baseContext }.any { it == top }
        }.forEach(::walk)
        return out
    }

    /**
     * Order follows views, each root walked depth-first, so a test can read the text just after a
     * label with indexOf + 1.
     */
    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    private fun tap(text: String) {
        val all = views().filterIsInstance<TextView>()
        // The top window's view first (a dialog's button over the screen's).
        val v = all.lastOrNull { it.text.toString() == text } ?: all.first { it.text.startsWith(text) }
        // A list row, as in a dialog's choices, is clicked through its AdapterView at its
        // position.
        val list = v.parent as? AdapterView<*>
        if (list != null) list.performItemClick(v, list.getPositionForView(v), 0)
        else generateSequence(v as View) { it.parent as? View }.first { it.isClickable }.performClick()
        idle()
    }

    private fun gps(lat: Double, lon: Double) {
        // A second passes before each fix, so fixes in a row carry later times.
        idle(1000)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            // Stamped on Robolectric's elapsed clock as well as the wall clock.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    /**
     * Down and up share one down time and the up's event time is holdMs later; a long press shows
     * only in those stamps, with no repeated down events.
     */
    private fun key(a: Activity, code: Int, holdMs: Long = 0) {
        val t = SystemClock.uptimeMillis()
        a.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        a.dispatchKeyEvent(KeyEvent(t, t + holdMs, KeyEvent.ACTION_UP, code, 0))
        idle()
    }

    @Test
    fun startShowsPanelAndButtons() {
        open(MainActivity::class.java)
        assertTrue(texts().containsAll(listOf("NO TRACK", "GPX", "Maps", "☰")))
        // With approximate location only, a start asks nothing more and takes the network's fixes.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Opened again so the new activity starts with only coarse location granted.
        open(MainActivity::class.java)
        assertFalse("Continue" in texts())
        // A network fix with 40 m accuracy, which the panel shows under its GPS label.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 42.0; longitude = -1.0; accuracy = 40f; time = System.currentTimeMillis()
        })
        idle()
        assertTrue("GPS ±40 m" in texts())
    }

    @Test
    fun viewIntentLoadsGpxAndNextStartRestoresIt() {
        withGpx()
        assertTrue("Bardenas Reales · Blanca" in texts())
        // This open carries no intent, so the track name must come from what the first launch
        // saved.
        open(MainActivity::class.java)
        assertTrue("Bardenas Reales · Blanca" in texts())
    }

    @Test
    fun navigationRejoinsFollowsAndEnds() {
        withGpx()
        gps(42.1945, -1.5046)
        assertTrue(texts().containsAll(listOf("ON THE TRACK · REMAINING", "7.5 km")))
        // A fix off the route, so the panel switches to TO THE TRACK.
        gps(42.1500, -1.4000)
        assertTrue("TO THE TRACK" in texts())
        tap("↩ Rejoin")
        assertTrue("➜ Follow" in texts())
        // A fix at the track's end, where the panel reports ARRIVED.
        gps(42.14312, -1.45287)
        assertTrue(texts().containsAll(listOf("ARRIVED", "End of the track")))
    }

    @Test
    fun trackMenuReversesAndRemoves() {
        withGpx()
        gps(42.1945, -1.5046)
        tap("☰"); tap("Reverse the track's direction")
        assertTrue(texts().any { it.endsWith("· reversed") })
        // The rider was at the start with 7.5 km left; reversed, that point is the end, so the
        // text after the label reads 0 m.
        assertEquals("0 m", texts()[texts().indexOf("ON THE TRACK · REMAINING") + 1])
        tap("☰"); tap("See the whole track")
        tap("☰"); tap("Remove the track")
        assertTrue("NO TRACK" in texts())
        // Reopening checks that removal was saved, not only shown.
        open(MainActivity::class.java)
        assertTrue("NO TRACK" in texts())
    }

    @Test
    fun headingUpIsSetFromTheMenuAndKept() {
        open(MainActivity::class.java)
        tap("☰"); tap("Heading up (the map rotates as you ride): off")
        // The menu is opened again to read the item's label, which now reports on.
        tap("☰")
        assertTrue("Heading up (the map rotates as you ride): on" in texts())
        open(MainActivity::class.java)
        // A new activity reads the setting back, seen on its single OrientationButton.
        assertTrue(views().filterIsInstance<OrientationButton>().single().headingUp)
    }

    @Test
    fun visibleZoneDownloadsAndListsWithItsSize() {
        withGpx()
        // The menu, its item, then the Download button of the dialog that item opens.
        tap("☰"); tap("Download the zone on screen…"); tap("Download")
        // A minute of fake time lets the download's posted work complete.
        idle(60_000)
        val zones = open(ZonesActivity::class.java)
        assertTrue(texts().toString(), texts().any { it.startsWith("Zone · ") && "downloaded on" in it })
        assertTrue(OfflineMaps.databaseBytes() > 0)
        zones.finish()
    }

    @Test
    fun zonesScreenPausesResumesRenamesAndDeletes() {
        withGpx()
        tap("☰"); tap("Download the zone on screen…"); tap("Download")
        open(ZonesActivity::class.java)
        // The screen repaints shortly after each change.
        tap("Pause"); idle(1000)
        assertTrue(texts().toString(), texts().any { "paused" in it })
        tap("Resume"); idle(1000)
        assertTrue("Resume" !in texts() && texts().none { "paused" in it })
        tap("Name")
        // last picks the name dialog's field, since a dialog's views come after the screen's.
        views().filterIsInstance<EditText>().last().setText("Bardenas")
        tap("Save"); idle(1000)
        assertTrue("Bardenas" in texts())
        // The first Delete is the row's button; the second confirms in the dialog it opens.
        tap("Delete"); tap("Delete"); idle(1000)
        assertFalse("Bardenas" in texts())
    }

    @Test
    fun learnedRemoteKeyDrivesTheMap() {
        val remote = open(RemoteActivity::class.java)
        tap("Assign a remote button")
        // The key goes straight to the latest dialog, the one waiting for a button, not through
        // the activity.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A))
        idle()
        val spinners = views().filterIsInstance<Spinner>()
        // Positions are Action ordinals, so the spinners list actions in Action's order; the first
        // sets the short press, the second the long press.
        spinners[0].setSelection(Action.MODE_TOGGLE.ordinal)
        spinners[1].setSelection(Action.ORIENT_TOGGLE.ordinal)
        tap("Save")
        remote.finish()
        val main = open(MainActivity::class.java)
        key(main, KeyEvent.KEYCODE_BUTTON_A)
        assertTrue("➜ Follow" in texts())
        // Held 800 ms, long enough to count as a long press and run the second action.
        key(main, KeyEvent.KEYCODE_BUTTON_A, holdMs = 800)
        assertTrue(views().filterIsInstance<OrientationButton>().single().headingUp)
    }

    @Test
    fun languageSwitchesTextsAndAboutShowsVersion() {
        open(MainActivity::class.java)
        tap("☰"); tap("About")
        assertTrue(texts().toString(), "RM Track 1.0" in texts())
        tap("OK")
        tap("☰"); tap("Language (Idioma)…"); tap("Español")
        // The activity recreates itself in the new language.
        assertTrue(top.isFinishing || top.isDestroyed)
        open(MainActivity::class.java)
        // SIN TRACK is the Spanish panel text, so the choice outlived the recreated activity.
        assertTrue(texts().toString(), "SIN TRACK" in texts())
    }
}
