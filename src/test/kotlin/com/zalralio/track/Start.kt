/*
 * The start of a run here. Robolectric is the app's host (the phone): this creates TrackApp,
 * launches an activity, lets the main looper run and prints the texts on screen. The steps come
 * from -Dstart="step;step;…" (and, after a "-" step, one per line from the console):
 *   ActivityName        the first screen (MainActivity when none is given)
 *   view:PATH|LINK      a VIEW intent on a GPX file or a group link
 *   send:PATH           a SEND intent with the file in EXTRA_STREAM, as a share from another app
 *   tap:TEXT            taps the view showing TEXT (a button, row, dialog button or a spinner's
 *                       shown choice, which opens its list)
 *   type:TEXT           types TEXT into the first empty text field
 *   clear               empties the first shown field of the window in front
 *   key:CODE [long]     presses and releases a key (a Bluetooth remote's) in the window in front;
 *                       long holds it 700 ms, with the repeated down events a held key sends
 *   pick:PATH           the document picker that is open answers with that file
 *   notification:TEXT   taps the button TEXT of the newest notification that has one
 *   gps:LAT LON         a GPS fix
 *   map:X Y [long]      a tap or a long press on the map, in pixels
 *   wait:SECONDS        lets that much time pass
 *   back                the back button
 *   restart             closes every screen and starts MainActivity again (files and settings kept)
 * Activities that the app starts open in turn, pausing the one below; their results go back to the
 * one that asked, which resumes.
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
import android.widget.Spinner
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
    /** The document picker that is open, with the screen that asked for it. */
    private var outside: Pair<Activity, Intent>? = null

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
        steps.firstOrNull { it.startsWith("send:") }?.removePrefix("send:")?.let { v ->
            intent.setAction(Intent.ACTION_SEND).setType("application/gpx+xml")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(v).absoluteFile))
        }
        open(intent)
        for (s in steps.filter { it != first && !it.startsWith("view:") && !it.startsWith("send:") }) if (s == "-") {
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
                // An item of a list (a dialog's choices) is tapped through its list; a spinner's
                // shown choice opens its list.
                val list = c?.parent as? AdapterView<*>
                when {
                    list is Spinner -> list.performClick()
                    list != null -> list.performItemClick(c, list.getPositionForView(c), 0)
                    c != null -> c.performClick()
                    // A list's choice out of sight: the list scrolls to it and it is tapped.
                    else -> views().filterIsInstance<AdapterView<*>>().filter { it.isShown && it !is Spinner }
                        .firstNotNullOfOrNull { l -> (0 until l.count).firstOrNull { l.getItemAtPosition(it).toString() == arg }?.let { l to it } }
                        ?.let { (l, i) -> l.setSelection(i); l.performItemClick(null, i, l.getItemIdAtPosition(i)) }
                        ?: println("nothing to tap shows \"$arg\"")
                }
            }
            "type" -> views().filterIsInstance<EditText>().firstOrNull { it.isShown && it.text.isEmpty() }?.setText(arg)
            "clear" -> views(windows().takeLast(1)).filterIsInstance<EditText>().firstOrNull { it.isShown }?.setText("")
            "key" -> arg.split(' ').let { p ->
                // The window in front (a dialog before its screen) gets the key first.
                val w = windows().last()
                val code = p[0].toInt()
                val t = SystemClock.uptimeMillis()
                w.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
                // Held: the down event repeats every 100 ms until it is released at 700 ms.
                if (p.getOrNull(1) == "long") for (n in 1..7) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    w.dispatchKeyEvent(KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, n))
                }
                w.dispatchKeyEvent(KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
            }
            "pick" -> outside?.let { (from, i) ->
                outside = null
                shadowOf(from).receiveResult(i, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg).absoluteFile)))
            } ?: println("no picker is open")
            "notification" -> shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications
                .filter { n -> n.actions.orEmpty().any { it.title.toString() == arg } }.maxByOrNull { it.`when` }
                ?.actions?.first { it.title.toString() == arg }?.actionIntent?.send() ?: println("no notification has [$arg]")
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
            "restart" -> {
                stack.last().first.pause().stop()
                stack.asReversed().forEach { it.first.destroy() }
                stack.clear()
                open(Intent(a.application, MainActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            }
            else -> println("unknown step")
        }
        settle(0)
        show()
    }

    private fun open(intent: Intent) {
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
        stack.lastOrNull()?.first?.pause()?.stop()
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
            if (next?.action == Intent.ACTION_OPEN_DOCUMENT) outside = a to next
            if (!a.isFinishing || stack.size == 1) return
            stack.removeAt(stack.size - 1)
            val result = shadowOf(a)
            c.pause().stop().destroy()
            val below = stack.last().first.restart()
            shadowOf(below.get()).receiveResult(started, result.resultCode, result.resultIntent)
            below.resume()
            repeat(10) { Thread.sleep(20); looper.idle() }
        }
    }

    /** The top activity's windows (its own, its dialogs' and popups'), the one in front last. */
    private fun windows(): List<View> {
        val g = WindowManagerGlobal.getInstance()
        fun owner(v: View): Context? = generateSequence(v.context) { (it as? ContextWrapper)?.baseContext }
            .firstOrNull { it is Activity }
        val top = stack.last().first.get()
        return g.viewRootNames.mapNotNull { g.getRootView(it) }.filter { it == top.window.decorView || owner(it) == top }
    }

    private fun views(roots: List<View> = windows()): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        roots.forEach(::walk)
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
