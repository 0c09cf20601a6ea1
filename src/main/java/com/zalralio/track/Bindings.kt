/*
 * Holds the map from hardware key codes to short-press and long-press actions in memory. The map
 * is mirrored as a JSON array under one SharedPreferences key. init must run before any other
 * call, because prefs is lateinit and load fills the map. Every put, remove or reset rewrites the
 * whole stored array. Stored data that is missing or unreadable falls back to defaults().
 */
package com.zalralio.track

import android.content.Context
import android.content.SharedPreferences
import android.view.KeyEvent
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's hardware-key map, persisted to SharedPreferences.
 */
object Bindings {
    private lateinit var prefs: SharedPreferences
    private const val KEY = "bindings"

    /**
     * Durations in milliseconds.
     */
    const val LONG_PRESS_MS = 600L
    const val REPEAT_MS = 350L

    // keyCode -> binding, insertion-ordered for stable rendering.
    private val map = LinkedHashMap<Int, Binding>()

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("rmtrack", Context.MODE_PRIVATE)
        load()
    }

    fun all(): List<Binding> = map.values.toList()
    fun get(code: Int): Binding? = map[code]

    /**
     * A key code that is already bound is replaced in place and keeps its earlier position in the
     * LinkedHashMap.
     */
    fun put(b: Binding) { map[b.keyCode] = b; save() }
    fun remove(code: Int) { map.remove(code); save() }

    fun resetDefaults() {
        map.clear(); defaults().forEach { map[it.keyCode] = it }; save()
    }

    /** Human label for a raw key code, for the settings list. */
    fun keyName(code: Int): String {
        // For codes that Android does not know, keyCodeToString returns the number as a string,
        // which passes through unchanged.
        val s = KeyEvent.keyCodeToString(code) // e.g. "KEYCODE_VOLUME_UP"
        return s.removePrefix("KEYCODE_")
    }

    // Default map: D-pad and media keys for zoom and orientation, OK/Enter to center.
    fun defaults(): List<Binding> = listOf(
        Binding(KeyEvent.KEYCODE_DPAD_UP, Action.ZOOM_IN, Action.NONE),
        Binding(KeyEvent.KEYCODE_DPAD_DOWN, Action.ZOOM_OUT, Action.NONE),
        Binding(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, Action.ZOOM_IN, Action.NONE),
        Binding(KeyEvent.KEYCODE_MEDIA_REWIND, Action.ZOOM_OUT, Action.NONE),
        Binding(KeyEvent.KEYCODE_DPAD_RIGHT, Action.HEADING_UP, Action.NONE),
        Binding(KeyEvent.KEYCODE_DPAD_LEFT, Action.NORTH_UP, Action.NONE),
        Binding(KeyEvent.KEYCODE_DPAD_CENTER, Action.CENTER, Action.NONE),
        Binding(KeyEvent.KEYCODE_ENTER, Action.CENTER, Action.NONE),
    )

    private fun load() {
        map.clear()
        val raw = prefs.getString(KEY, null)
        // With nothing stored, the defaults go into memory only; nothing is saved until the next
        // change.
        if (raw == null) { defaults().forEach { map[it.keyCode] = it }; return }
        // A single malformed entry, such as a missing "k", throws, and the catch swaps everything
        // loaded so far for the defaults.
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val b = Binding(
                    o.getInt("k"),
                    action(o.optString("s")),
                    action(o.optString("l")),
                )
                // Stored entries look like {"k":code,"s":shortName,"l":longName}; if a key code
                // appears twice, the later entry wins.
                map[b.keyCode] = b
            }
        } catch (_: Exception) { map.clear(); defaults().forEach { map[it.keyCode] = it } }
    }

    /**
     * An empty or unknown action name maps to Action.NONE instead of failing the load.
     */
    private fun action(name: String?): Action =
        Action.values().firstOrNull { it.name == name } ?: Action.NONE

    private fun save() {
        val arr = JSONArray()
        for (b in map.values) {
            arr.put(JSONObject().put("k", b.keyCode).put("s", b.short.name).put("l", b.long.name))
        }
        // apply() writes to disk asynchronously, but the in-memory map is already updated.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }
}
