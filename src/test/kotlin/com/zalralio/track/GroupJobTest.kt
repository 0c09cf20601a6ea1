/*
 * Runs the group screens end to end under Robolectric against the local backend that JobKit
 * starts. The app side is driven through GroupActivity, GroupShare and GroupPrefs, while the other
 * members act as plain HTTP calls made with their own tokens. Each app action is asynchronous, so
 * every check waits with settle until the UI or the server shows the result. State is shared
 * within the sandbox (GroupPrefs.code, Account.token and the server with its clock), so the SOS
 * test restores the clock in a finally block.
 */
package com.zalralio.track

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 12 and 13: a group with a second member scripted over HTTP against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class GroupJobTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A GPS fix with 5 m accuracy, stamped now, as GroupShare.onLocation receives it.
     */
    private fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
    }

    /**
     * Reads the group as seen by the holder of token, turning the members array into a list of
     * JSON objects.
     */
    private fun members(code: String, token: String) =
        Backend.call("GET", "/api/app/grupos/$code", token).getJSONArray("members").let { m -> (0 until m.length()).map { m.getJSONObject(it) } }

    @Test
    fun createShareSeeTheOtherMemberAndLeave() {
        // Signing in first starts the server, so Api reads its address before any other call.
        Backend.signIn("ana.grupo@example.com")
        // Notification permission is granted so the group code can post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // setup() brings the activity to resumed; its decor view is the root for tap and texts.
        val root = Robolectric.buildActivity(GroupActivity::class.java).setup().get().window.decorView
        // Picking a group kind creates the group; the code is stored only when the asynchronous
        // reply arrives.
        tap(root, "Off-road / tracks")
        assertTrue(settle(10_000) { GroupPrefs.code != null })
        val code = GroupPrefs.code!!
        // The screen shows the code grouped 4-4-2.
        assertTrue("${code.take(4)}-${code.substring(4, 8)}-${code.substring(8)}" in texts(root))
        assertTrue("Nobody else yet. Send the code to your group." in texts(root))

        // Berta joins by the code and shares a position 0.01° east (826 m at 42° N).
        val berta = Backend.token("berta.grupo@example.com")
        Backend.call("POST", "/api/app/grupos/$code/unirse", berta)
        Backend.call("POST", "/api/app/grupos/$code/posicion", berta, JSONObject().put("lat", 42.0).put("lon", -0.99))
        // The app needs its own fix before sharing, or there is nothing to send or to measure
        // from.
        GroupShare.onLocation(fix(42.0, -1.0))
        tap(root, "Share my position")
        // The line gives distance, heading (090° is due east) and age, built from Berta's posted
        // point and Ana's fix.
        assertTrue(settle(10_000) { "826 m away · CAP 090° · 0 min ago" in texts(root) })
        assertTrue("berta.grupo" in texts(root) && "Stop sharing my position" in texts(root))
        // From Berta's side, the server holds Ana's shared position.
        val ana = members(code, berta).single { it.getString("nick") == "ana.grupo" }
        assertEquals(42.0, ana.getDouble("lat"), 1e-9)
        assertEquals(-1.0, ana.getDouble("lon"), 1e-9)

        tap(root, "Leave the group")
        // The local code is cleared at once, while the server-side removal is awaited separately.
        assertNull(GroupPrefs.code)
        assertTrue(settle(10_000) { members(code, berta).map { it.getString("nick") } == listOf("berta.grupo") })

        // Back in that group, Ana takes Carla's invitation and leaves the screen before the reply.
        Backend.call("POST", "/api/app/grupos/$code/unirse", Account.token)
        GroupPrefs.code = code
        val carla = Backend.token("carla.grupo@example.com")
        val other = Backend.call("POST", "/api/app/grupos", carla, JSONObject().put("kind", "pista")).getString("code")
        // EXTRA_JOIN carries the other group's code into the activity, which offers to join it.
        val invited = Robolectric.buildActivity(GroupActivity::class.java,
            Intent(app, GroupActivity::class.java).putExtra(GroupActivity.EXTRA_JOIN, other)).setup().get()
        tap(invited.window.decorView, "Join this group")
        invited.finish()
        assertTrue(settle(10_000) { GroupPrefs.code == other })
        assertEquals(listOf("carla.grupo", "ana.grupo"), members(other, carla).map { it.getString("nick") })
        assertTrue(settle(10_000) { members(code, berta).map { it.getString("nick") } == listOf("berta.grupo") })
        // Leaves the group so the test does not end inside one.
        GroupShare.leave()
    }

    @Test
    fun theInvitationLinkOpensTheApp() {
        // The invite URL, opened as a browsable VIEW intent, must resolve to MainActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(GroupInvite.url("2YA5GE7YNU"))).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
    }

    @Test
    fun sosNotifiesAndTheNotificationButtonsAnswerTheServer() {
        Backend.signIn("carmen.avisos@example.com")
        val server = Backend.server
        val code = Backend.call("POST", "/api/app/grupos", Account.token, JSONObject().put("kind", "pista")).getString("code")
        GroupPrefs.code = code
        val dani = Backend.token("dani.avisos@example.com")
        Backend.call("POST", "/api/app/grupos/$code/unirse", dani)
        // The app shares where it is; Dani, 8 km east, asks for help.
        GroupShare.onLocation(fix(42.0, -1.0))
        var sent = false
        // Waits until the app's own position has reached the server before Dani raises an alert.
        GroupShare.send { sent = true }
        assertTrue(settle(10_000) { sent })
        // alert=true is how Dani asks for help.
        Backend.call("POST", "/api/app/grupos/$code/posicion", dani, JSONObject().put("lat", 42.0).put("lon", -0.9).put("alert", true))
        // Six minutes on, the app hasn't moved: alone and stopped, so it has an alert of its own.
        server.clock = { System.currentTimeMillis() + 6 * 60_000L }
        try {
            val root = Robolectric.buildActivity(GroupActivity::class.java).setup().get().window.decorView
            assertTrue(settle(10_000) { "🆘 dani.avisos is asking for help" in texts(root) })
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            val title = { n: Notification -> n.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
            // single() also checks that each alert has exactly one notification.
            val sos = nm.allNotifications.single { title(it) == "🆘 dani.avisos is asking for help" }
            assertEquals(listOf("Got it", "Directions"), sos.actions.map { it.title.toString() })
            val mine = nm.allNotifications.single { title(it) == "Group safety" }
            assertEquals("You've been stopped for 6 min, away from the group. Are you OK?",
                mine.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            assertEquals(listOf("I'm OK", "Ask for help"), mine.actions.map { it.title.toString() })

            val alert = { nick: String ->
                Backend.call("GET", "/api/app/grupos/$code", dani).getJSONArray("alerts").let { a ->
                    (0 until a.length()).map { a.getJSONObject(it) }.single { it.getString("nick") == nick }
                }
            }
            mine.actions[0].actionIntent.send()
            assertTrue(settle(10_000) { alert("carmen.avisos").getBoolean("ok") })
            sos.actions[0].actionIntent.send()
            assertTrue(settle(10_000) { alert("dani.avisos").getJSONArray("seen_by").toString() == "[\"carmen.avisos\"]" })
            assertTrue(nm.allNotifications.none { title(it) == "🆘 dani.avisos is asking for help" })
        } finally {
            // The server is shared for the whole sandbox, so its clock is put back even if a check
            // fails.
            server.clock = System::currentTimeMillis
        }
    }
}
