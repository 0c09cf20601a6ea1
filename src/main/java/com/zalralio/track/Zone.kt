/*
 * Wraps an offline map region with its metadata and latest download status, deriving completion,
 * progress and downloaded bytes from that status, which read as false or zero until a status is
 * set.
 */
package com.zalralio.track

import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionStatus

class Zone(val region: OfflineRegion, var meta: ZoneMeta) {
    var status: OfflineRegionStatus? = null
    var error: String? = null
    var active: Boolean = false

    val id: Long get() = region.id
    val complete: Boolean get() = status?.isComplete == true
    val progress: Double get() {
        val s = status ?: return 0.0
        // Zero required resources gives 0.0 instead of dividing by zero; 30 of 120 resources gives
        // 0.25.
        return if (s.requiredResourceCount > 0) s.completedResourceCount.toDouble() / s.requiredResourceCount else 0.0
    }
    val bytes: Long get() = status?.completedResourceSize ?: 0L
    val bounds: Rect? get() = Coverage.bounds(meta.rects)
}
