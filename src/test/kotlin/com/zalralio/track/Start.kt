/*
 * The start of a run here. Robolectric is the app's host (the phone): this creates TrackApp,
 * launches an activity, lets the main looper run and prints the texts on screen. The steps come
 * from -Dstart="step;step;…" (and, after a "-" step, one per line from the console):
 *   ActivityName        the first screen (MainActivity when none is given)
 *   view:PATH|LINK      a VIEW intent on a GPX file or a group link
 *   tap:TEXT            taps the view showing TEXT (a button, row or dialog button)
 *   type:TEXT           types TEXT into the first empty text field
 *   key:CODE            presses and releases a key (a Bluetooth remote's)
 *   gps:LAT LON         a GPS fix
 *   map:X Y [long]      a tap or a long press on the map, in pixels
 *   wait:SECONDS        lets that much time pass
 *   back                the back button
 * Activities that the app starts open in turn; their results go back to the one that asked.
 */
package com.zalralio.track

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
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
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val r = JUnitCore.runClasses(Start::class.java)
    r.failures.forEach { println(it.trace) }
    // The app's worker threads would keep the run alive.
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    private val stack = ArrayList<Pair<ActivityController<out Activity>, Intent>>()
    private var toasts = 0
    private var notes = 0

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // The phone's storage: 16 GB, 8 GB of it free.
        ShadowStatFs.registerStats(app.filesDir, 4_000_000, 2_000_000, 2_000_000)
        // And its connection to the internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        val steps = (System.getProperty("start") ?: "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        val first = steps.firstOrNull()?.takeIf { it.endsWith("Activity") } ?: "MainActivity"
        val intent = Intent(app, Class.forName("com.zalralio.track.$first"))
        steps.firstOrNull { it.startsWith("view:") }?.removePrefix("view:")?.let { v ->
            intent.action = Intent.ACTION_VIEW
            if ("://" in v) intent.data = Uri.parse(v)
            else intent.setDataAndType(Uri.fromFile(File(v).absoluteFile), "application/gpx+xml")
        }
        open(intent)
        for (s in steps.filter { it != first && !it.startsWith("view:") }) if (s == "-") {
            generateSequence(::readLine).forEach { step(it.trim()) }
        } else step(s)
    }

    private fun step(s: String) {
        if (s.isEmpty()) return
        println("> $s")
        val a = stack.last().first.get()
        val arg = s.substringAfter(':')
        when (s.substringBefore(':')) {
            "tap" -> {
                // The exact text first (the top window's first), then one that starts with it, then one that holds it.
                val all = views().filterIsInstance<TextView>().filter { it.isShown }
                val c = (all.filter { it.text.toString() == arg }.reversed() + all.filter { it.text.startsWith(arg) } +
                    all.filter { arg in it.text }).firstNotNullOfOrNull { v ->
                    generateSequence(v as View) { it.parent as? View }.firstOrNull { it.isClickable || it.parent is AdapterView<*> }
                }
                // An item of a list (a dialog's choices) is tapped through its list.
                val list = c?.parent as? AdapterView<*>
                if (list != null) list.performItemClick(c, list.getPositionForView(c), 0)
                else c?.performClick() ?: println("nothing to tap shows \"$arg\"")
            }
            "type" -> views().filterIsInstance<EditText>().firstOrNull { it.isShown && it.text.isEmpty() }?.setText(arg)
            "key" -> arg.toInt().let {
                a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
                a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
            }
            "gps" -> arg.split(' ').map { it.toDouble() }.let { (lat, lon) ->
                settle(1000)  // GPS fixes come a second apart
                val loc = Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                }
                shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(loc)
            }
            "map" -> arg.split(' ').let { p ->
                val map = views().first { it is MapView }
                val t = SystemClock.uptimeMillis()
                val x = p[0].toFloat(); val y = p[1].toFloat()
                map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
                settle(if (p.size > 2) 1000 else 0)
                map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
            }
            "wait" -> settle((arg.toDouble() * 1000).toLong())
            "back" -> @Suppress("DEPRECATION") a.onBackPressed()
            else -> println("unknown step")
        }
        settle(0)
        show()
    }

    private fun open(intent: Intent) {
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
        stack.add(c to intent)
        c.setup()
        settle(0)
        show()
    }

    /** Runs the main looper over [ms] of time and while the app's background work answers. */
    private fun settle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        repeat(20) { Thread.sleep(20); looper.idle() }
        while (left > 0) { looper.idleFor(Duration.ofMillis(250)); left -= 250; Thread.sleep(5) }
        looper.idle()
        while (true) {
            val (c, started) = stack.last()
            val a = c.get()
            val next = shadowOf(a).nextStartedActivity
            if (next != null && next.component?.packageName == a.packageName) { open(next); continue }
            if (next != null) println("→ outside the app: $next")
            if (!a.isFinishing || stack.size == 1) return
            stack.removeAt(stack.size - 1)
            val result = shadowOf(a)
            c.pause().stop().destroy()
            shadowOf(stack.last().first.get()).receiveResult(started, result.resultCode, result.resultIntent)
            repeat(10) { Thread.sleep(20); looper.idle() }
        }
    }

    private fun views(): List<View> {
        val g = WindowManagerGlobal.getInstance()
        val out = ArrayList<View>()
        fun walk(v: View) {
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Only the top activity's windows (its own and its dialogs') show.
        fun owner(v: View): Context? = generateSequence(v.context) { (it as? ContextWrapper)?.baseContext }
            .firstOrNull { it is Activity }
        val top = stack.last().first.get()
        g.viewRootNames.mapNotNull { g.getRootView(it) }.filter { it == top.window.decorView || owner(it) == top }.forEach(::walk)
        return out
    }

    /** Prints the screen's texts, then the toasts and notifications that came since. */
    private fun show() {
        println("== ${stack.last().first.get().javaClass.simpleName}")
        val lines = views().filter { it.isShown && it is TextView }.mapNotNull {
            val t = it as TextView
            when {
                t is EditText -> "[${t.text.ifEmpty { t.hint ?: "" }}]"
                t.text.isNullOrBlank() -> null
                else -> t.text.toString().replace('\n', ' ')
            }
        }
        println(lines.joinToString("\n") { "  $it" })
        val shown = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        shown.drop(toasts).forEach { println("toast: ${ReflectionHelpers.getField<Any>(shadowOf(it), "text")}") }
        toasts = shown.size
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val all = shadowOf(nm).allNotifications
        all.drop(notes).forEach { n ->
            val x = n.extras
            println("notification: ${x.getCharSequence("android.title")} — ${x.getCharSequence("android.text")}" +
                n.actions.orEmpty().joinToString("") { " [${it.title}]" })
        }
        notes = all.size
    }
}
