package com.zalralio.track

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs that run on MainActivity alone, as a user starts them. */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun startShowsPanelAndButtons() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val t = texts(a.window.decorView)
        assertTrue(t.toString(), "GPX" in t && "☰" in t && "NO TRACK" in t)
    }

    @Test
    fun viewIntentLoadsGpxAndRestoresIt() {
        val gpx = Intent(Intent.ACTION_VIEW).setDataAndType(
            Uri.fromFile(File("stubs/backend/routes/bardenas.gpx").absoluteFile), "application/gpx+xml")
        val a = Robolectric.buildActivity(MainActivity::class.java, gpx).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(a.window.decorView).toString(), "Bardenas Reales · Blanca" in texts(a.window.decorView))
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Bardenas Reales · Blanca" in texts(again.window.decorView))
    }
}
