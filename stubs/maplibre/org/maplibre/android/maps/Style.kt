/*
 * Stand-in for org.maplibre.android.maps.Style (org.maplibre.gl:android-sdk): keeps the images,
 * sources and layers added to it; nothing is fetched or drawn.
 */
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style internal constructor(val uri: String?, val json: String?) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        internal var uri: String? = null
        internal var json: String? = null

        fun fromUri(uri: String) = apply { this.uri = uri; json = null }
        fun fromJson(json: String) = apply { this.json = json; uri = null }

        /**
         * Why the style cannot load, or null: JSON that does not parse, or a remote style while
         * disconnected that no offline region holds.
         */
        internal fun problem(context: Context): String? {
            json?.let { return try { JSONObject(it); null } catch (e: Exception) { "Invalid style JSON: ${e.message}" } }
            val u = uri ?: return "No style"
            if (u.startsWith("http") && !MapLibre.isConnected() && !OfflineManager.getInstance(context).hasStyle(u))
                return "Failed to load style $u: no connection and not in the offline database"
            return null
        }
    }

    private val images = LinkedHashMap<String, Bitmap>()
    private val sources = LinkedHashMap<String, Source>()
    private val layers = ArrayList<Layer>()

    fun addImage(name: String, image: Bitmap) { images[name] = image }
    fun addSource(source: Source) { sources[source.id] = source }
    fun addLayer(layer: Layer) { layers.add(layer) }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?
    fun getImage(id: String): Bitmap? = images[id]
    fun getLayer(id: String): Layer? = layers.find { it.id == id }
    /** Layers bottom to top. */
    fun getLayers(): List<Layer> = layers.toList()
}
