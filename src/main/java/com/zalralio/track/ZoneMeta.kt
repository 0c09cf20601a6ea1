/*
 * Turns zone metadata into UTF-8 JSON bytes and parses it back. Each rectangle is stored as a
 * four-number array in s, w, n, e order. Parsing returns null for null or malformed input and
 * fills missing scalar fields with defaults.
 */
package com.zalralio.track

import org.json.JSONArray
import org.json.JSONObject

data class ZoneMeta(
    val name: String, val kind: String, val rects: List<Rect>,
    val created: Long, val updated: Long, val minZoom: Int, val maxZoom: Int,
    val style: String, val replaces: Long = -1
) {
    fun toBytes(): ByteArray {
        val o = JSONObject()
        o.put("name", name); o.put("kind", kind)
        o.put("created", created); o.put("updated", updated)
        o.put("minZoom", minZoom); o.put("maxZoom", maxZoom); o.put("style", style)
        o.put("replaces", replaces)
        val arr = JSONArray()
        // fromBytes passes these four values positionally to Rect, so this order must match its
        // constructor.
        rects.forEach { arr.put(JSONArray().put(it.s).put(it.w).put(it.n).put(it.e)) }
        o.put("rects", arr)
        return o.toString().toByteArray(Charsets.UTF_8)
    }
    companion object {
        fun fromBytes(b: ByteArray?): ZoneMeta? {
            if (b == null) return null
            return try {
                val o = JSONObject(String(b, Charsets.UTF_8))
                // rects is the only required key; a missing key or bad entry throws, and the catch
                // turns that into null.
                val a = o.getJSONArray("rects")
                val rects = (0 until a.length()).map { i ->
                    val r = a.getJSONArray(i)
                    Rect(r.getDouble(0), r.getDouble(1), r.getDouble(2), r.getDouble(3))
                }
                ZoneMeta(o.optString("name", tr("Zona")), o.optString("kind", "zona"),
                    rects, o.optLong("created"), o.optLong("updated"),
                    o.optInt("minZoom", Tiles.MIN_ZOOM), o.optInt("maxZoom", Tiles.MAX_ZOOM),
                    o.optString("style", "https://tiles.openfreemap.org/styles/liberty"), o.optLong("replaces", -1))
            } catch (e: Exception) { null }
        }
    }
}
