/*
 * Keeps the app's saved MapLibre offline regions as a list of Zone objects and runs their
 * downloads while watching free disk space. init must run first, because it sets the context and
 * OfflineManager that every other method uses. refresh rebuilds the list, and loadStatus may
 * resume unfinished regions. create builds a region definition and hands it to startDownload,
 * whose observer sends progress to finished or watchSpace and disk errors to stopAllForSpace.
 * Every state change goes through changed, which batches listener calls on the main looper.
 */
package com.zalralio.track

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import java.io.File
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineGeometryRegionDefinition
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionDefinition
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import org.maplibre.android.storage.FileSource
import org.maplibre.geojson.MultiPolygon
import org.maplibre.geojson.Point

/**
 * Offline basemaps: keeps the list of saved MapLibre offline regions as [Zone]s, drives
 * their downloads and guards the free disk space while they run.
 *
 * Persistence & networking are delegated to MapLibre's [OfflineManager] / [OfflineRegion].
 * Everything below just shapes UI state around those calls.
 *
 * Resume rule: regions left not-complete are restarted only if the device has enough free
 * space; otherwise the zone stays visibly paused. Space problems during a download pause
 * every running zone and set [spaceAlert].
 */
object OfflineMaps {

    // ---------------- state (observable) ----------------
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by init; any method that reads app or mgr before init has run throws because of
     * lateinit.
     */
    private lateinit var app: Context
    private lateinit var mgr: OfflineManager
    /**
     * Becomes true after the first refresh callback, whether listing succeeded or failed.
     */
    var loaded = false; private set
    val zones = ArrayList<Zone>()
    private val listeners = LinkedHashSet<() -> Unit>()
    /**
     * Batches notifications: the first changed() posts one run 250 ms later, and calls made during
     * that window return at once, so three calls within 100 ms notify listeners once.
     */
    private var notifyPending = false

    /** Listeners are notified (debounced) whenever the zone list or a zone's state changes. */
    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    private fun changed() {
        if (notifyPending) return
        notifyPending = true
        main.postDelayed({
            notifyPending = false
            // Loops over a copy so a listener can remove itself during the callback without
            // breaking the iteration.
            for (l in listeners.toList()) l()
        }, 250)
    }

    /** Rects of the fully downloaded zones. */
    fun coveredRects(): List<Rect> = zones.filter { it.complete }.flatMap { it.meta.rects }
    /** Rects of every zone on the list, complete or not. */
    fun plannedRects(): List<Rect> = zones.flatMap { it.meta.rects }
    /** Zones currently downloading (active and not complete). */
    val downloading: List<Zone> get() = zones.filter { it.active && !it.complete }

    /**
     * Set only by stopAllForSpace; takeSpaceAlert returns it and clears it, so each alert is
     * consumed once.
     */
    var spaceAlert: String? = null; private set
    fun takeSpaceAlert(): String? { val x = spaceAlert; spaceAlert = null; return x }

    // ---------------- space guard / resume ----------------
    private val spaceMonitor = DownloadSpace.Monitor()

    /** Checks whether a download of the estimated size fits in the free space. */
    fun spaceFor(estimatedBytes: Long): DownloadSpace.Check = DownloadSpace.check(estimatedBytes, freeBytes())

    // ---------------- init ----------------
    fun init(ctx: Context) {
        // The application context is kept instead of the Activity, because this singleton outlives
        // any screen.
        app = ctx.applicationContext
        mgr = OfflineManager.getInstance(app)
        refresh()
    }

    /**
     * Replaces the zone list with the regions MapLibre reports; done is invoked on both the
     * success and error paths.
     */
    fun refresh(done: (() -> Unit)? = null) {
        mgr.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(list: Array<out OfflineRegion>?) {
                // Keep status of existing objects where possible.
                val byId = zones.associateBy { it.id }
                zones.clear()
                list?.forEach { r ->
                    val meta = ZoneMeta.fromBytes(r.metadata)
                        ?: ZoneMeta(tr("Zona %s", r.id), "zona", emptyList(), 0, 0, Tiles.MIN_ZOOM, Tiles.MAX_ZOOM,
                            "https://tiles.openfreemap.org/styles/liberty")
                    // A reused zone only gets fresh metadata; a region not seen before gets a new
                    // Zone and a status query.
                    val z = byId[r.id]?.also { it.meta = meta } ?: Zone(r, meta)
                    zones.add(z)
                    if (byId[r.id] == null) loadStatus(z)
                }
                // Newest first by meta.updated, matching create, which inserts at the front.
                if (zones.size > 1) zones.sortByDescending { it.meta.updated }
                loaded = true
                changed()
                done?.invoke()
            }
            // On error the list keeps its previous contents, but loaded still flips so callers
            // stop waiting.
            override fun onError(error: String) { loaded = true; changed(); done?.invoke() }
        })
    }

    private fun loadStatus(z: Zone) {
        z.region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
            override fun onStatus(status: OfflineRegionStatus?) {
                z.status = status
                // A zone that is already active is skipped so a running download is not started
                // twice.
                if (status != null && !status.isComplete && !z.active) {
                    // Resume rule: restart only if there is enough free space,
                    // otherwise the zone stays visibly paused.
                    val free = freeBytes()
                    if (DownloadSpace.canResume(free)) startDownload(z)
                    else z.error = tr("En pausa: poco espacio libre (%s)", DownloadSpace.size(free))
                }
                changed()
            }
            override fun onError(error: String) {
                z.error = error
                changed()
            }
        })
    }

    // ---------------- create ----------------
    /**
     * Create a region for the given rects and start downloading it. Multiple rects install
     * as ONE region with a multipolygon geometry. A tile-count-limit error pauses only
     * this region (handled in startDownload), not the rest.
     */
    fun create(meta: ZoneMeta, onCreated: ((Zone) -> Unit)? = null, onError: ((String) -> Unit)? = null) {
        // The screen density is passed to the definition so tiles are fetched for the device's
        // pixel ratio.
        val density = app.resources.displayMetrics.density
        // With no bounds the method returns quietly and neither onCreated nor onError is called.
        val b = Coverage.bounds(meta.rects) ?: return
        // One rect downloads a tile pyramid over its box; several rects use a multipolygon, so
        // only the rects themselves are covered and not the whole box around them.
        val def: OfflineRegionDefinition = if (meta.rects.size == 1) {
            OfflineTilePyramidRegionDefinition(
                meta.style, LatLngBounds.from(b.n, b.e, b.s, b.w), meta.minZoom.toDouble(), meta.maxZoom.toDouble(), density)
        } else {
            // Each rect becomes a closed ring in longitude/latitude order: (w,s), (e,s), (e,n),
            // (w,n) and back to (w,s), so the last point repeats the first.
            val polys = meta.rects.map { r ->
                listOf(listOf(Point.fromLngLat(r.w, r.s), Point.fromLngLat(r.e, r.s),
                    Point.fromLngLat(r.e, r.n), Point.fromLngLat(r.w, r.n), Point.fromLngLat(r.w, r.s)))
            }
            OfflineGeometryRegionDefinition(meta.style, MultiPolygon.fromLngLats(polys),
                meta.minZoom.toDouble(), meta.maxZoom.toDouble(), density)
        }
        // meta is stored as region metadata, which refresh reads back through ZoneMeta.fromBytes.
        mgr.createOfflineRegion(def, meta.toBytes(), object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {
                val z = Zone(offlineRegion, meta)
                zones.add(0, z)
                startDownload(z)
                changed()
                onCreated?.invoke(z)
            }
            override fun onError(error: String) { onError?.invoke(error) }
        })
    }

    // ---------------- control ----------------
    fun startDownload(z: Zone) {
        // active is set before the observer exists because finished ignores zones that are not
        // active.
        z.active = true
        z.error = null
        z.region.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                z.status = status
                // Progress that is not yet complete passes the downloaded byte count to watchSpace
                // for the periodic disk check.
                if (status.isComplete) { finished(z) } else watchSpace(status.completedResourceSize)
                changed()
            }
            override fun onError(error: OfflineRegionError) {
                // Both the message and the reason are checked; a no-space error pauses every
                // running zone, not just this one.
                if (DownloadSpace.isNoSpaceError(error.message) || DownloadSpace.isNoSpaceError(error.reason))
                    stopAllForSpace(freeBytes())
                else { z.error = error.message; changed() }
            }
            override fun mapboxTileCountLimitExceeded(limit: Long) {
                // A tile-limit overrun pauses only this zone and records the limit in its error.
                z.error = tr("Demasiadas teselas (%s)", limit); pause(z); changed()
            }
        })
        // The observer is attached before the state switches to active so the first status reports
        // reach it.
        z.region.setDownloadState(OfflineRegion.STATE_ACTIVE)
        changed()
    }

    /** Periodic disk check from download progress; out of space -> pause everything. */
    private fun watchSpace(done: Long) {
        // The monotonic clock keeps the check interval unaffected by wall-clock changes.
        val now = SystemClock.elapsedRealtime()
        // The Monitor decides from time and bytes whether a check is due, and mark records this
        // one as the last check.
        if (!spaceMonitor.due(now, done)) return
        spaceMonitor.mark(now, done)
        val free = freeBytes()
        if (DownloadSpace.mustStop(free)) stopAllForSpace(free)
    }

    /** Pause every active, incomplete zone and raise a space alert. */
    private fun stopAllForSpace(free: Long) {
        // A snapshot is taken first because pause changes the active flags being filtered.
        val active = zones.filter { it.active && !it.complete }
        if (active.isEmpty()) return
        for (z in active) {
            pause(z)
            z.error = tr("En pausa: sin espacio (%s libres)", DownloadSpace.size(free))
        }
        // One alert covers all the paused zones, not one per zone.
        spaceAlert = DownloadSpace.stoppedText(free)
        changed() // once, outside the loop
    }

    fun pause(z: Zone) {
        z.region.setDownloadState(OfflineRegion.STATE_INACTIVE)
        z.active = false
        changed()
    }

    private fun finished(z: Zone) {
        // Runs at most once per started download: the flag is cleared just below, so later
        // complete reports are ignored.
        if (!z.active) return
        z.active = false
        z.error = null
        z.region.setDownloadState(OfflineRegion.STATE_INACTIVE)
        val now = System.currentTimeMillis()
        val replaces = z.meta.replaces
        // Stamps the finish time and resets replaces to -1 so a later completion won't delete
        // another zone; the metadata write's outcome is ignored.
        z.meta = z.meta.copy(updated = now, replaces = -1)
        z.region.updateMetadata(z.meta.toBytes(), object : OfflineRegion.OfflineRegionUpdateMetadataCallback {
            override fun onUpdate(metadata: ByteArray) {}
            override fun onError(error: String) {}
        })
        // replaces holds the id of the zone this download supersedes; that zone is deleted only
        // now, so its coverage stays available until the new copy is complete.
        if (replaces >= 0) zones.find { it.id == replaces }?.let { delete(it) }
    }

    /** Re-download the zone; the old one is deleted once the new one completes. */
    fun update(z: Zone, onError: ((String) -> Unit)? = null) {
        val now = System.currentTimeMillis()
        // A fresh region is created whose meta points at the old zone through replaces; the old
        // zone is left untouched until finished removes it.
        create(z.meta.copy(created = now, updated = now, replaces = z.id), onError = onError)
    }

    fun rename(z: Zone, name: String) {
        // The name changes locally at once and is stored asynchronously; listeners are notified
        // both now and when the write succeeds.
        z.meta = z.meta.copy(name = name)
        z.region.updateMetadata(z.meta.toBytes(), object : OfflineRegion.OfflineRegionUpdateMetadataCallback {
            override fun onUpdate(metadata: ByteArray) { changed() }
            override fun onError(error: String) {}
        })
        changed()
    }

    fun delete(z: Zone, done: (() -> Unit)? = null) {
        // The download is paused before the region is deleted so no transfer is still running for
        // it.
        if (z.active) pause(z)
        z.region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() {
                zones.remove(z)
                changed()
                // After removal the offline database is compacted, and listeners are notified
                // again so size readings such as databaseBytes refresh.
                mgr.packDatabase(object : OfflineManager.FileSourceCallback {
                    override fun onSuccess() { changed() }
                    override fun onError(message: String) {}
                })
                done?.invoke()
            }
            // If deletion fails, the zone stays on the list with the error shown.
            override fun onError(error: String) { z.error = error; changed() }
        })
    }

    // ---------------- measure / space ----------------
    /** Bytes of the offline database file(s) currently in the MapLibre cache. */
    fun databaseBytes(): Long {
        // Sums the files whose names start with the offline prefix; a missing directory or any
        // exception yields 0.
        return try {
            val dir = FileSource.getResourcesCachePath(app)
            File(dir).listFiles()
                ?.filter { it.name.startsWith("mbgl-offline") }
                ?.sumOf { it.length() }
                ?: 0L
        } catch (e: Exception) { 0L }
    }

    /**
     * Falls back to the app's files directory, then to -1 if both lookups throw; callers pass that
     * value on to DownloadSpace.
     */
    fun freeBytes(): Long = try {
        val dir = FileSource.getResourcesCachePath(app)
        StatFs(dir).availableBytes
    } catch (e: Exception) {
        try { StatFs(app.filesDir.path).availableBytes } catch (e2: Exception) { -1L }
    }

    /**
     * Free-space check before downloading: starts right away when the area fits or the
     * free space is unknown, otherwise shows a dialog (no room: only dismiss; tight: the
     * user may still download).
     */
    fun confirmDownloadSpace(a: Activity, estimatedBytes: Long, openZones: (() -> Unit)?, start: () -> Unit) {
        val r = spaceFor(estimatedBytes)
        fun dlg(fn: AlertDialog.Builder.() -> Unit) = AlertDialog.Builder(a, android.R.style.Theme_Material_Dialog_Alert).apply(fn)
        when (r.fit) {
            // When the area fits, or when the space can't be judged, the download starts without a
            // dialog.
            DownloadSpace.Fit.OK, DownloadSpace.Fit.UNKNOWN -> start()
            DownloadSpace.Fit.NO_SPACE -> {
                val b = dlg { setTitle(tr("No hay espacio para descargar"))
                    .setMessage(DownloadSpace.noSpaceText(r))
                    .setPositiveButton(tr("Aceptar"), null) }
                // The button that opens the zone list is added only when the caller supplies a
                // handler.
                if (openZones != null) b.setNeutralButton(tr("Mapas")) { _, _ -> openZones() }
                b.show()
            }
            DownloadSpace.Fit.TIGHT -> {
                // With tight space the user may still download through the positive button, or
                // cancel.
                val b = dlg { setTitle(tr("Poco espacio libre"))
                    .setMessage(DownloadSpace.tightText(r))
                    .setPositiveButton(tr("Descargar igualmente")) { _, _ -> start() }
                    .setNegativeButton(tr("Cancelar"), null) }
                if (openZones != null) b.setNeutralButton(tr("Mapas")) { _, _ -> openZones() }
                b.show()
            }
        }
    }
}
