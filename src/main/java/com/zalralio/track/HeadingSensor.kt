/*
 * Turns rotation-vector readings into a smoothed true compass heading between start and stop. Each
 * reading builds a rotation matrix and picks axes for the screen rotation. It projects the viewing
 * direction onto the horizontal plane and adds magnetic declination when lat is set, then blends
 * the result into smooth. headingDeg returns smooth only while readings are fresh.
 */
package com.zalralio.track

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Orientación del móvil → rumbo en grados (0–360), a partir de
 * TYPE_ROTATION_VECTOR y con la declinación magnética aplicada para dar
 * rumbo VERDADERO.
 *
 * El rumbo solo es válido MIENTRAS llegan lecturas; por eso se expone como
 * nullable con caducidad.
 */
class HeadingSensor(private val ctx: Context) : SensorEventListener {

    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor: Sensor? = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private var running = false

    /**
     * Row-major 3×3 rotation matrix, reused for every reading.
     */
    private val rot = FloatArray(9)
    private var smooth: Double? = null
    private var lastAt = 0L

    /** Posición actual, para calcular la declinación magnética (NaN = sin
     *  declinación: se entregará el rumbo magnético). */
    var lat = Double.NaN
    var lon = Double.NaN

    val available get() = sensor != null

    /** Rumbo VERDADERO suavizado, o null si hace 2 s que no hay lecturas. */
    val headingDeg: Double?
        get() = if (System.currentTimeMillis() - lastAt < 2000) smooth else null

    fun start() {
        if (running) return
        val s = sensor ?: return
        // running takes registerListener's result, so after a failed registration start can try
        // again.
        running = sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() {
        if (!running) return
        sm.unregisterListener(this)
        running = false
        // Clearing smooth makes the next start begin from the first raw reading instead of
        // blending with an old heading.
        smooth = null
    }

    override fun onSensorChanged(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rot, e.values)
        // Girada una pantalla apaisada, el "arriba" del usuario ya no es el
        // eje Y del teléfono: se remapea lo que miramos según la rotación.
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val (xAxis, yAxis) = when (wm.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> -1f to 0f
            Surface.ROTATION_180 -> 0f to -1f
            Surface.ROTATION_270 -> 1f to 0f
            else -> 0f to 1f
        }
        // Proyección horizontal de la dirección en la que se mira: si es
        // casi nula, el rumbo no es fiable y se descarta la lectura.
        val planeX = rot[0] * xAxis + rot[1] * yAxis + rot[2] * -1f
        val planeY = rot[3] * xAxis + rot[4] * yAxis + rot[5] * -1f
        if (sqrt(planeX * planeX + planeY * planeY) < 0.3f) return
        // Example: an azimuth of −10° plus 2° of declination gives (−8 + 360) % 360 = 352°.
        val azimuth = Math.toDegrees(atan2(planeX.toDouble(), planeY.toDouble()))
        // Magnético → verdadero sumando la declinación (este = positiva).
        val trueDeg = (azimuth + (if (lat.isNaN()) 0.0
            else GeomagneticField(lat.toFloat(), lon.toFloat(), 0f,
                 System.currentTimeMillis()).declination.toDouble()) + 360.0) % 360.0
        // Each reading adds 15% of TrackMath.angleDiff(new, old) and wraps the sum; for example, a
        // difference of 20° from 350° gives 353°.
        smooth = if (smooth == null) trueDeg
            else (smooth!! + TrackMath.angleDiff(trueDeg, smooth!!) * 0.15 + 360.0) % 360.0
        lastAt = System.currentTimeMillis()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
