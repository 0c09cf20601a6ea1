/*
 * Keeps the account's routes in a "cuenta" folder under the app's files directory, made up of a
 * cached JSON list from the server, a JSON index mapping each downloaded id to its updated_at, and
 * one "<id>.gpx" file per route. list fetches and caches the list, and download fetches one GPX
 * and then records its version. sync chains them: it deletes GPX files whose ids are no longer
 * served, prunes the index, then starts all needed downloads and reports once every callback has
 * arrived. Read-modify-write of the index always runs under the Routes object's lock.
 */
package com.zalralio.track

import android.content.Context
import com.zalralio.track.RoutesLogic.Item
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Rutas de la cuenta (roadbooks) guardadas en el móvil. */
object Routes {

    /**
     * mkdirs runs on every call, so callers can write without checking the folder first; a failure
     * is not reported here.
     */
    fun dir(ctx: Context) = File(ctx.filesDir, "cuenta").apply { mkdirs() }

    fun gpxFile(ctx: Context, id: String) = File(dir(ctx), "$id.gpx")

    private fun listFile(ctx: Context) = File(dir(ctx), "rutas.json")
    private fun indexFile(ctx: Context) = File(dir(ctx), "indice.json")

    /**
     * Array slots that are not objects are dropped and missing fields get defaults (empty id and
     * gpx, 0 km, 0 entries), then anything failing usable is filtered out, so an empty id never
     * comes out.
     */
    private fun parse(arr: JSONArray): List<Item> =
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Item(
                id = o.optString("id"),
                name = o.optString("name", tr("Ruta")),
                totalKm = o.optDouble("total_km", 0.0),
                entries = o.optInt("entries"),
                updatedAt = o.optString("updated_at"),
                gpx = o.optString("gpx"),
            )
        }.filter(RoutesLogic::usable)

    /** Última lista guardada; vacía si no existe o no se puede leer. */
    fun cached(ctx: Context): List<Item> = try {
        // A missing file, a read error or bad JSON all give an empty list.
        parse(JSONArray(listFile(ctx).readText()))
    } catch (_: Exception) {
        emptyList()
    }

    /** id → updated_at de cada GPX bajado. */
    fun index(ctx: Context): Map<String, String> = try {
        val o = JSONObject(indexFile(ctx).readText())
        // Each value is read with optString, so the map is always String to String.
        buildMap { o.keys().forEach { put(it, o.optString(it)) } }
    } catch (_: Exception) {
        emptyMap()
    }

    private fun saveIndex(ctx: Context, m: Map<String, String>) {
        try {
            indexFile(ctx).writeText(JSONObject(m).toString())
        } catch (_: Exception) {
        }
    }

    /** Ids con su GPX ya descargado. */
    fun onDisk(ctx: Context): Set<String> =
        dir(ctx).listFiles()
            ?.filter { it.name.endsWith(".gpx") }
            ?.map { it.name.removeSuffix(".gpx") }
            ?.toSet() ?: emptySet()

    /** Pide la lista de rutas al servidor y la guarda para cached(). */
    fun list(ctx: Context, done: (List<Item>?, String?) -> Unit) {
        // Only the application context is used inside the background block.
        val appCtx = ctx.applicationContext
        Api.async({
            // A response without "roadbooks" counts as an empty list, which makes sync delete
            // every downloaded GPX.
            val arr = Api.json("GET", "/api/app/roadbooks").optJSONArray("roadbooks") ?: JSONArray()
            try {
                // The raw array is cached before filtering; cached() runs it through parse again.
                listFile(appCtx).writeText(arr.toString())
            } catch (_: Exception) {
            }
            parse(arr)
        }) { list, e -> done(list, e?.message) }
    }

    /** Baja el GPX y apunta la versión servida. */
    fun download(ctx: Context, item: Item, done: (String?) -> Unit) {
        val appCtx = ctx.applicationContext
        // Checked before any request: the id becomes a file name and gpx a request path, so both
        // must pass.
        if (!RoutesLogic.usable(item)) {
            done(tr("Ruta no válida"))
            return
        }
        Api.async({
            Api.download(item.gpx, gpxFile(appCtx, item.id))
            // The index entry is written only after Api.download returns, and the lock stops
            // parallel downloads from overwriting each other's entries.
            synchronized(this) { saveIndex(appCtx, index(appCtx) + (item.id to item.updatedAt)) }
        }) { _, e -> done(e?.message) }
    }

    /**
     * Deja el móvil como toca: lo del banco lo baja, lo que ya no esté en el banco lo borra.
     *
     * El índice dice qué versión hay en el móvil y la mirada al disco dice qué hay de verdad.
     * done: (descargadas, lista recibida del banco o null si no hubo red, error de la última descarga fallida).
     */
    fun sync(ctx: Context, done: (Int, List<Item>?, String?) -> Unit) {
        val appCtx = ctx.applicationContext
        list(appCtx) { items, e ->
            if (items == null) {
                done(0, null, e)
                return@list
            }
            // Primero quitar lo que ya no está.
            RoutesLogic.toRemove(items, onDisk(appCtx)).forEach { id ->
                if (RoutesLogic.safeId(id)) gpxFile(appCtx, id).delete()
            }
            // Keeps only index entries whose id is still served, under the same lock download
            // uses.
            synchronized(this) {
                val keep = index(appCtx).filterKeys { id -> items.any { it.id == id } }
                saveIndex(appCtx, keep)
            }
            // Index and disk are read again after the deletions so the download set reflects them.
            val todo = RoutesLogic.toDownload(items, index(appCtx), onDisk(appCtx))
            if (todo.isEmpty()) {
                done(0, items, null)
                return@list
            }
            // left counts pending downloads; done fires once, when the last callback brings it to
            // 0, with the successes and the last error message seen.
            var left = todo.size
            var ok = 0
            var lastErr: String? = null
            todo.forEach { r ->
                download(appCtx, r) { err ->
                    if (err == null) ok++ else lastErr = err
                    if (--left == 0) done(ok, items, lastErr)
                }
            }
        }
    }

    /** Borra todo lo guardado en el móvil (no las rutas del banco). */
    fun clear(ctx: Context) {
        // Also deletes the list and index files, so cached() and index() return empty afterwards.
        dir(ctx).listFiles()?.forEach { it.delete() }
    }
}
