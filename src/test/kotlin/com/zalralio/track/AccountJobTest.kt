/*
 * Drives AccountActivity end to end under Robolectric: it asks for a code, checks the terms guard
 * and a wrong code, signs in, opens a synced route, then signs out from a second activity. The
 * real code is read from the server's record of issued codes. State reaches the second activity
 * only through Account's SharedPreferences and the routes directory.
 */
package com.zalralio.track

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 10: the account screen against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobTest {
    @Test
    fun signInListsRoutesOpensOneAndSignsOut() {
        val server = Backend.server
        val email = "ana.cuenta@example.com"
        val a = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val root = a.window.decorView
        views(root).filterIsInstance<EditText>().first().setText(email)
        tap(root, "Send me the code")
        assertTrue(settle(10_000) { "Sign in" in texts(root) })
        val code = server.codes.getValue(email)
        val codeField = views(root).filterIsInstance<EditText>()[1]
        // Picks a code sure to differ from the issued one: if the issued code is "000000" it types
        // "111111", otherwise "000000".
        codeField.setText(if (code == "000000") "111111" else "000000")
        // A first account: no request until the terms are accepted.
        tap(root, "Sign in")
        // No server call is made here: AccountActivity.signIn rejects the tap because the account
        // is new and the box is unchecked.
        assertEquals("You have to accept the terms to create the account", ShadowToast.getTextOfLatestToast())
        views(root).filterIsInstance<CheckBox>().single().isChecked = true
        // A wrong code: the server's own message (not in the English catalogue) is shown.
        tap(root, "Sign in")
        assertTrue(settle(10_000) { ShadowToast.getTextOfLatestToast() == "El código no es correcto" })
        assertFalse(Account.signedIn)
        codeField.setText(code)
        tap(root, "Sign in")
        // "Sync now" only shows once syncing is false, so this waits for Routes.sync to have
        // called back, not just for sign-in.
        assertTrue(settle(10_000) { "Sync now" in texts(root) })
        assertEquals(email, Account.email)
        val shown = texts(root)
        // Two routes added with no error selects the "added > 0" status branch.
        assertTrue(shown.toString(), "2 routes downloaded. Everything is up to date." in shown &&
            "Bardenas Reales · Blanca" in shown && "Sierra de Guadarrama · Pista de la Fuenfría" in shown)

        tap(root, "Bardenas Reales · Blanca")
        // The route was just downloaded by sync, so isCurrent holds and open finishes at once,
        // without another download.
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val data = shadowOf(a).resultIntent
        assertEquals("Bardenas Reales · Blanca", data.getStringExtra("name"))
        assertEquals(File("stubs/backend/routes/bardenas.gpx").readText(), File(data.getStringExtra("gpx")!!).readText())

        // Signed in, the screen opens on the routes; signing out takes them off the phone.
        val b = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        // Already signed in, onCreate goes straight to showRoutes instead of the sign-in form.
        assertTrue(settle(10_000) { "Sync now" in texts(b.window.decorView) })
        tap(b.window.decorView, "Sign out")
        assertFalse(Account.signedIn)
        // signOut calls Routes.clear, which must leave the routes directory empty.
        assertEquals(emptyList<String>(), Routes.dir(b).list()!!.toList())
        assertTrue("Send me the code" in texts(b.window.decorView))
    }
}
