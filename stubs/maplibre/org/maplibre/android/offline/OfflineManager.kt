/*
 * Stand-in for org.maplibre.android.offline.OfflineManager (org.maplibre.gl:android-sdk): keeps
 * the offline regions in the file mbgl-offline.db under FileSource.getResourcesCachePath. The file
 * is one JSON line {"next":id,"regions":[{"id","def","meta"(base64),"done"}]} followed by
 * OfflineRegion.TILE_BYTES zero bytes per completed tile, so its length follows the downloads.
 * Callbacks arrive on the main looper.
 */
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.storage.FileSource
import org.maplibre.geojson.Feature

class OfflineManager private constructor(private val file: File) {
    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<out OfflineRegion>?)
        fun onError(error: String)
    }
    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }
    interface FileSourceCallback {
        fun onSuccess()
        fun onError(message: String)
    }

    internal val main = Handler(Looper.getMainLooper())
    private val regions = ArrayList<OfflineRegion>()
    private var nextId = 1L

    init { load() }

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        main.post { callback.onList(regions.toTypedArray()) }
    }

    /**
     * The file is written on the calling thread before the callback is posted, so a failed save is
     * already undone when onError runs; MapLibre does this database work off the calling thread.
     */
    fun createOfflineRegion(definition: OfflineRegionDefinition, metadata: ByteArray, callback: CreateOfflineRegionCallback) {
        val r = OfflineRegion(this, nextId++, definition, metadata, 0)
        regions.add(r)
        val err = save()
        if (err != null) regions.remove(r)
        main.post { if (err == null) callback.onCreate(r) else callback.onError(err) }
    }

    /** Rewrites the file with only the live regions' bytes. */
    fun packDatabase(callback: FileSourceCallback) {
        val err = save()
        main.post { if (err == null) callback.onSuccess() else callback.onError(err) }
    }

    internal fun hasStyle(uri: String) = regions.any { it.definition.styleURL == uri }

    internal fun remove(r: OfflineRegion): String? { regions.remove(r); return save() }

    /** Writes the file; returns the error message, or null. */
    internal fun save(): String? = try {
        val head = (JSONObject().put("next", nextId).put("regions", JSONArray(regions.map { r ->
            JSONObject().put("id", r.id).put("def", defJson(r.definition)).put("done", r.completed)
                .put("meta", Base64.getEncoder().encodeToString(r.metadata))
        })).toString() + "\n").toByteArray()
        val total = head.size + regions.sumOf { it.completed } * OfflineRegion.TILE_BYTES
        file.parentFile?.mkdirs()
        RandomAccessFile(file, "rw").use { f ->
            val from = maxOf(f.length(), head.size.toLong())
            f.seek(0)
            f.write(head)
            if (total > from) {
                f.seek(from)
                val zeros = ByteArray(8192)
                var left = total - from
                while (left > 0) { val n = minOf(left, zeros.size.toLong()).toInt(); f.write(zeros, 0, n); left -= n }
            }
            f.setLength(total)
        }
        null
    } catch (e: Exception) { e.message ?: e.toString() }

    private fun load() {
        if (!file.exists()) return
        try {
            val line = ByteArrayOutputStream()
            file.inputStream().buffered().use { i ->
                while (true) { val c = i.read(); if (c < 0 || c == '\n'.code) break; line.write(c) }
            }
            val o = JSONObject(line.toString("UTF-8"))
            val a = o.getJSONArray("regions")
            for (i in 0 until a.length()) {
                val r = a.getJSONObject(i)
                regions.add(OfflineRegion(this, r.getLong("id"), defFrom(r.getJSONObject("def")),
                    Base64.getDecoder().decode(r.getString("meta")), r.getLong("done")))
            }
            nextId = maxOf(o.getLong("next"), (regions.maxOfOrNull { it.id } ?: 0) + 1)
        } catch (e: Exception) {
            regions.clear() // an unreadable database starts empty, as MapLibre does
        }
    }

    private fun defJson(d: OfflineRegionDefinition): JSONObject {
        val o = JSONObject().put("style", d.styleURL).put("min", d.minZoom).put("max", d.maxZoom)
            .put("ratio", d.pixelRatio.toDouble())
        when (d) {
            is OfflineTilePyramidRegionDefinition -> d.bounds.let {
                o.put("bounds", JSONArray(listOf(it.latitudeNorth, it.longitudeEast, it.latitudeSouth, it.longitudeWest)))
            }
            is OfflineGeometryRegionDefinition -> o.put("geometry", JSONObject(d.geometry.toJson()))
        }
        return o
    }

    private fun defFrom(o: JSONObject): OfflineRegionDefinition {
        val style = o.getString("style")
        val min = o.getDouble("min"); val max = o.getDouble("max"); val ratio = o.getDouble("ratio").toFloat()
        val b = o.optJSONArray("bounds")
        return if (b != null) OfflineTilePyramidRegionDefinition(style,
            LatLngBounds.from(b.getDouble(0), b.getDouble(1), b.getDouble(2), b.getDouble(3)), min, max, ratio)
        else OfflineGeometryRegionDefinition(style, Feature.fromJson(
            """{"type":"Feature","properties":{},"geometry":${o.getJSONObject("geometry")}}""").geometry()!!, min, max, ratio)
    }

    companion object {
        private var instance: OfflineManager? = null

        /** One manager per database file, read from the file when first asked for. */
        @JvmStatic fun getInstance(context: Context): OfflineManager {
            val f = File(FileSource.getResourcesCachePath(context), "mbgl-offline.db")
            // MapLibre keeps its first instance for the life of the process, but this stub builds
            // a new manager whenever the context's files directory differs from the current one's.
            return instance?.takeIf { it.file == f } ?: OfflineManager(f).also { instance = it }
        }
    }
}
