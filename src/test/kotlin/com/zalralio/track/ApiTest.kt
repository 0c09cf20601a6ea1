/*
 * Covers three things the server screens rely on: server errors reaching the user through
 * GroupActivity, the rules by which Api.withLang adds a language query, and Routes.sync
 * reconciling a routes directory prepared by hand. A 401 must leave the app signed out. A message
 * the server sends in Spanish must reach the user in English. After sync, the index and the files
 * on disk must match what the server serves.
 */
package com.zalralio.track

import android.content.Context
import android.widget.EditText
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** What the server jobs rest on: Api's errors, the lang parameter and Routes.sync. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun serverErrorsReachTheUser() {
        Backend.server
        // A token the server doesn't know: its 401 ({"detail": "…"}) signs the app out.
        app.getSharedPreferences("cuenta", Context.MODE_PRIVATE).edit()
            .putString("token", "caducado").putString("email", "old@example.com").commit()
        GroupPrefs.code = "ABCDEFGHJK"
        val c = Robolectric.buildActivity(GroupActivity::class.java).setup()
        // The 401 reaches Account.onUnauthorized, which removes the token, so signedIn is false
        // afterwards.
        assertTrue(settle(10_000) { ShadowToast.getTextOfLatestToast() == "Sign in to continue" })
        assertFalse(Account.signedIn)
        c.pause().resume()
        // After resume the group screen must show the sign-in prompt, because the session is gone.
        assertTrue(texts(c.get().window.decorView).contains("Sign in with my account"))
        c.pause().stop().destroy()

        // {"detail": {"message": …}} reaches the user translated.
        Backend.signIn("lola.api@example.com")
        GroupPrefs.code = null
        val root = Robolectric.buildActivity(GroupActivity::class.java).setup().get().window.decorView
        views(root).filterIsInstance<EditText>().single().setText("zzzz-zzzz-zz")
        tap(root, "Join")
        assertTrue(settle(10_000) { ShadowToast.getTextOfLatestToast() == "There is no group with that code" })
        // A failed join must leave no group code stored.
        assertNull(GroupPrefs.code)
    }

    @Test
    fun withLangAsksForEnglishOnlyOnApiPaths() {
        L.set(L.EN)
        // With English active, "?lang=en" is appended, or "&lang=en" when a query exists; an
        // existing lang is kept, non-/api paths are untouched, and Spanish adds nothing.
        assertEquals("/api/g?lang=en", Api.withLang("/api/g"))
        assertEquals("/api/g?x=1&lang=en", Api.withLang("/api/g?x=1"))
        assertEquals("/api/g?lang=es", Api.withLang("/api/g?lang=es"))
        assertEquals("/legal/terminos", Api.withLang("/legal/terminos"))
        L.set(L.ES)
        assertEquals("/api/g", Api.withLang("/api/g"))
    }

    @Test
    fun syncDownloadsNewAndChangedRoutesAndRemovesGoneOnes() {
        Backend.signIn("rosa.rutas@example.com")
        val dir = Routes.dir(app)
        File(dir, "guadarrama.gpx").writeText("older version")
        File(dir, "vieja.gpx").writeText("no longer in the account")
        // Seeds a stale guadarrama entry and a vieja route the account no longer has.
        File(dir, "indice.json").writeText(JSONObject().put("guadarrama", "2020-01-01T00:00:00Z").put("vieja", "x").toString())
        var got: Triple<Int, List<RoutesLogic.Item>?, String?>? = null
        Routes.sync(app) { n, list, err -> got = Triple(n, list, err) }
        assertTrue(settle(10_000) { got != null })
        // 2 counts bardenas (new) plus guadarrama (older date than served).
        assertEquals(2, got!!.first)
        assertNull(got!!.third)
        assertEquals(listOf("bardenas", "guadarrama"), got!!.second!!.map { it.id })
        // vieja is gone from disk because the account no longer lists it.
        assertEquals(setOf("bardenas", "guadarrama"), Routes.onDisk(app))
        assertEquals(File("stubs/backend/routes/guadarrama.gpx").readText(), File(dir, "guadarrama.gpx").readText())
        val served = { id: String -> Instant.ofEpochMilli(File("stubs/backend/routes/$id.gpx").lastModified()).toString() }
        // Index values are the served files' last-modified times as ISO instants.
        assertEquals(mapOf("bardenas" to served("bardenas"), "guadarrama" to served("guadarrama")), Routes.index(app))
        // Everything current now: nothing more to download.
        got = null
        Routes.sync(app) { n, list, err -> got = Triple(n, list, err) }
        assertTrue(settle(10_000) { got != null })
        // With the index now current, a second sync downloads nothing.
        assertEquals(0, got!!.first)
    }
}
