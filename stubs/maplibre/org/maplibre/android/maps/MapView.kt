/*
 * Stand-in for org.maplibre.android.maps.MapView (org.maplibre.gl:android-sdk), whose native
 * renderer cannot load under Robolectric: a plain View that draws nothing. It hands its
 * MapLibreMap to getMapAsync callbacks on the main looper and turns touches into map clicks,
 * long clicks and drags.
 */
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : View(context) {
    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }

    internal val main = Handler(Looper.getMainLooper())
    internal val failListeners = ArrayList<OnDidFailLoadingMapListener>()
    private val map = MapLibreMap(this)
    private var destroyed = false

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean { map.click(e.x, e.y, false); return true }
        override fun onLongPress(e: MotionEvent) { map.click(e.x, e.y, true) }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            map.drag(dx, dy); return true
        }
    })

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(outState: Bundle) {}
    /** Pending map callbacks, style loads and camera idles are dropped. */
    fun onDestroy() { destroyed = true; main.removeCallbacksAndMessages(null) }

    fun getMapAsync(callback: OnMapReadyCallback) { main.post { if (!destroyed) callback.onMapReady(map) } }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { failListeners.add(listener) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        val a = event.actionMasked
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) map.dragEnd()
        return true
    }
}
