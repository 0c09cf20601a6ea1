/*
 * Follows progress along a Track across location updates. Each update matches the position to the
 * track, preferring a window around the previous progress over the global nearest point. It then
 * decides whether the user is on the track and picks a target point to steer toward. progressM and
 * on carry state between updates, and reset clears both so the next update matches globally.
 */
package com.zalralio.track

import kotlin.math.max
import kotlin.math.min

/**
 * Navegación sobre una traza: empareja la posición y calcula el punto objetivo.
 */
class TrackNav(val track: Track) {

    val index = TrackIndex(track)
    var progressM = -1.0           // avance actual (metros)
        private set
    private var on = false         // pegado a la traza

    // mode: modo de navegación; afecta al emparejamiento, al punto objetivo y a la llegada.
    var mode: NavMode = NavMode.REJOIN

    fun reset() { progressM = -1.0; on = false }

    fun update(lat: Double, lon: Double, speedMps: Double = 0.0, accuracyM: Double = 0.0): NavState {
        val total = track.lengthM
        // Ventana: 150 m atrás, 3 km adelante (400 si "pegado").
        val ahead = if (on) AHEAD_ON_M else AHEAD_M
        // No window exists before the first match, because progressM is negative until then.
        val inWindow = if (progressM >= 0) index.nearestInRange(lat, lon,
            max(0.0, progressM - BACK_M), progressM + ahead) else null
        val global = index.nearest(lat, lon)

        // En FOLLOW solo se salta al mínimo global si la ventana queda a más de 500 m y el global a menos de la mitad.
        // En REJOIN se usa el global salvo que la ventana quede a ≤ 50 m o no más de 1 m peor que el global.
        val best = if (inWindow == null) global else {
            // For example, a window match 800 m away and a global one 300 m away: 300 < 400, so it
            // jumps.
            val jump = if (mode == NavMode.FOLLOW)
                (inWindow.distM > RESYNC_M && global.distM < inWindow.distM * 0.5)
            else {
                // For example, a window match 120 m away and a global one 30 m away: neither
                // exception holds, so the global match wins.
                !(inWindow.distM <= 50.0 || inWindow.distM <= global.distM + 1.0)
            }
            if (jump) global else inWindow
        }
        progressM = best.alongM

        // Histéresis: entra con la precisión acotada a 30..50 m, sale con max(50 m, precisión).
        val enter = max(ON_ENTER_M, min(accuracyM, ON_EXIT_M))
        // For example, with accuracy 80 m, the user enters at 50 m and stays on until 80 m.
        on = if (on) best.distM <= max(ON_EXIT_M, accuracyM) else best.distM <= enter

        // Punto objetivo: pegado, adelanta según la velocidad; en FOLLOW, adelanta hasta la distancia a la traza; si no, el punto más cercano.
        val targetM = when {
            // Look-ahead is 60 m plus 6 s of speed, capped at 250 m. For example, 20 m/s gives 180
            // m; the result is clamped to the track end.
            on -> min(total, best.alongM + (LOOK_MIN_M + max(0.0, speedMps) * LOOK_SECONDS)
                .coerceAtMost(LOOK_MAX_M))
            // Off the track in FOLLOW, the target moves further ahead the farther the user is, up
            // to 1 km.
            mode == NavMode.FOLLOW -> min(total, best.alongM + best.distM.coerceAtMost(INTERCEPT_MAX_M))
            else -> -1.0            // el punto más cercano
        }
        val (tLat, tLon) = if (targetM < 0) doubleArrayOf(best.lat, best.lon) else index.pointAt(targetM)

        // Distancia y rumbo hacia el objetivo; a menos de 3 m se usa el rumbo de la traza.
        val segDir = bearingAt(best.alongM)
        val targetDistM: Double
        val targetBearing: Double
        val toward = TrackMath.distanceM(lat, lon, tLat, tLon)
        if (toward < 3.0) { targetDistM = 0.0; targetBearing = segDir }
        else { targetDistM = toward; targetBearing = TrackMath.bearingDeg(lat, lon, tLat, tLon) }

        // Only FOLLOW finishes, and only within 40 m of the end and within 50 m of the track.
        val finished = mode == NavMode.FOLLOW
                && best.alongM >= total - FINISH_M && best.distM <= ON_EXIT_M
        return NavState(best.distM, best.lat, best.lon, tLat, tLon, targetBearing, targetDistM, on,
            best.alongM, total, segDir, finished)
    }

    /** Rumbo local de la traza: dirección desde ~10 m detrás del punto hasta ~30 m adelante. */
    fun bearingAt(alongM: Double): Double {
        val total = track.lengthM
        var a = max(0.0, alongM - 10.0); var b = min(total, alongM + 30.0)
        // Near the end the window shrinks below 5 m, so the last 40 m of the track are used
        // instead.
        if (b - a < 5.0) { a = max(0.0, total - 40.0); b = total }
        val pa = index.pointAt(a); val pb = index.pointAt(b)
        return TrackMath.bearingDeg(pa[0], pa[1], pb[0], pb[1])
    }

    companion object {
        const val AHEAD_M = 3_000.0
        const val AHEAD_ON_M = 400.0
        const val BACK_M = 150.0
        const val RESYNC_M = 500.0
        const val LOOK_MIN_M = 60.0
        const val LOOK_MAX_M = 250.0
        const val LOOK_SECONDS = 6.0
        const val ON_ENTER_M = 30.0
        const val ON_EXIT_M = 50.0
        /** Máx. adelanto de intercepción sobre el avance en seguimiento. */
        const val INTERCEPT_MAX_M = 1_000.0
        const val FINISH_M = 40.0
    }
}
