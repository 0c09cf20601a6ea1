/*
 * Shared by the job tests that talk to the server: the backend stand-in (stubs/backend) started
 * once per Robolectric sandbox, a main looper run while Api.async's threads answer, and view
 * look-ups by text.
 */
package com.zalralio.track

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

object Backend {
    /** Api.BASE is read once when Api loads in a sandbox, so the address is set before that. */
    val server: backend.Server by lazy {
        backend.Server(File("stubs/backend/routes")).start().also {
            System.setProperty("track.api", "http://127.0.0.1:${it.port}")
            check(Api.BASE == "http://127.0.0.1:${it.port}") { "Api loaded before the server: ${Api.BASE}" }
        }
    }

    /** A plain HTTP call, as another member's phone makes it. */
    fun call(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject {
        val c = URL("http://127.0.0.1:${server.port}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        check(c.responseCode == 200) { "$method $path: ${c.responseCode}" }
        return JSONObject(c.inputStream.readBytes().decodeToString())
    }

    fun token(email: String): String {
        call("POST", "/api/app/login/codigo", null, JSONObject().put("email", email))
        val code = server.codes.getValue(email)
        return call("POST", "/api/app/login", null, JSONObject().put("email", email).put("code", code)).getString("token")
    }

    /** Signs the app in through Account, as AccountActivity does. */
    fun signIn(email: String) {
        server
        var ok = false
        Account.sendCode(email) { _, _ -> Account.signIn(email, server.codes.getValue(email)) { ok = it == null } }
        check(settle(10_000) { ok })
    }
}

/** Runs the main looper until [done] holds or [ms] pass; true if it held. */
fun settle(ms: Long = 300, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

/** Clicks the view showing [text], or the nearest parent that takes clicks. */
fun tap(root: View, text: String) {
    val t = views(root).filterIsInstance<TextView>().first { it.text.toString() == text }
    generateSequence(t as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
}
