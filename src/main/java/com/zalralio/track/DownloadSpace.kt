/*
 * Decides whether a map download fits in free storage, how often to recheck space while it runs,
 * and when to pause and resume, and builds the matching user messages. check derives the needed
 * bytes and the leftover from an estimate and a free-space reading. During the download a Monitor
 * gates how often space is read, and mustStop is applied to each reading. canResume later gates
 * resuming, and its higher threshold adds hysteresis. A negative free value always means unknown
 * and never blocks, pauses or raises a warning.
 */
package com.zalralio.track

/**
 * Comprobaciones de espacio libre para las descargas de mapas.
 *
 * Lógica pura (sin Android):
 *  1) Antes de empezar: se pide el tamaño estimado más un 50% de holgura y se
 *     comprueba que tras la descarga quede un mínimo libre.
 *  2) Durante la descarga: [Monitor] decide cada cuánto consultar el espacio y
 *     [mustStop] si hay que pausar.
 *  3) Para reanudar se exige más margen que para pausar ([canResume]).
 */
object DownloadSpace {

    /** Holgura pedida sobre el tamaño calculado. */
    const val MARGIN = 1.5

    /** Por debajo de esto la descarga se pausa. */
    const val MIN_FREE_BYTES = 100_000_000L

    /**
     * Para reanudar: un margen mayor que el de pausa, para no alternar
     * pausar→reanudar→pausar en cuanto se supera el mínimo.
     */
    const val RESUME_FREE_BYTES = 150_000_000L

    /** Si tras la descarga quedaría menos de esto, va justo (y el nivel es bajo). */
    const val TIGHT_LEFT_BYTES = 500_000_000L

    /** Bytes necesarios: el tamaño estimado con la holgura. */
    fun needBytes(estimatedBytes: Long): Long =
        kotlin.math.ceil(estimatedBytes.coerceAtLeast(0) * MARGIN).toLong()

    /**
     * Decide si la descarga cabe. freeBytes < 0 = desconocido: no se bloquea
     * una descarga si no se puede medir.
     */
    fun check(estimatedBytes: Long, freeBytes: Long): Check {
        // Negative estimates count as zero; for example, 400 MB estimated gives a need of 600 MB.
        val need = needBytes(estimatedBytes)
        // When free space is unknown, the result is UNKNOWN with leftBytes set to -1, and no
        // leftover is computed.
        if (freeBytes < 0) return Check(Fit.UNKNOWN, estimatedBytes, need, freeBytes, -1)
        val left = freeBytes - need
        // Thresholds apply to what would remain. With a need of 600 MB, 1.2 GB free leaves 600 MB
        // (OK), 900 MB leaves 300 MB (TIGHT) and 650 MB leaves 50 MB (NO_SPACE). A negative left
        // also falls into NO_SPACE.
        val fit = when {
            left < MIN_FREE_BYTES -> Fit.NO_SPACE
            left < TIGHT_LEFT_BYTES -> Fit.TIGHT
            else -> Fit.OK
        }
        return Check(fit, estimatedBytes, need, freeBytes, left)
    }

    /** Nivel de espacio para el aviso de "memoria baja". */
    fun level(freeBytes: Long): Level = when {
        freeBytes < 0 -> Level.OK            // desconocido ≠ alarma falsa
        // These are the same cut-offs as in check, but they apply to current free space rather
        // than to what would remain after a download.
        freeBytes < MIN_FREE_BYTES -> Level.CRITICAL
        freeBytes < TIGHT_LEFT_BYTES -> Level.LOW
        else -> Level.OK
    }

    /**
     * ¿Este mensaje de error indica falta de espacio? Cubre SQLite
     * ("database or disk is full", SQLITE_FULL) y el sistema de archivos (ENOSPC).
     */
    fun isNoSpaceError(msg: String?): Boolean {
        if (msg == null) return false
        // Matching is a case-insensitive substring search, so the phrases can appear anywhere
        // inside a longer exception message.
        val m = msg.lowercase()
        return m.contains("disk is full") || m.contains("sqlite_full") ||
            m.contains("no space left") || m.contains("enospc")
    }

    /** Tamaño legible (kB/MB/GB). */
    fun size(bytes: Long): String = when {
        bytes < 0 -> "?"
        // Units are decimal (1 kB = 1000 bytes); for example, 150_000_000 gives 150 MB and
        // 1_234_000_000 gives 1.2 GB, with the separator taken from L.locale.
        bytes < 1_000_000 -> "%.0f kB".format(L.locale, bytes / 1e3)
        bytes < 1_000_000_000 -> "%.0f MB".format(L.locale, bytes / 1e6)
        else -> "%.1f GB".format(L.locale, bytes / 1e9)
    }

    /** Consejo de cómo liberar espacio, idéntico en los tres mensajes. */
    val HOW_TO_FREE
        get() = tr("Borra zonas que no uses (botón Mapas → Borrar) o libera espacio en el móvil (fotos, vídeos, apps).")

    /** Mensaje cuando la descarga no cabe. */
    fun noSpaceText(c: Check): String =
        tr(
            "Hace falta ~%s y hay %s libres (hay que dejar al menos %s libres en el móvil).\n\n%s",
            size(c.needBytes), size(c.freeBytes), size(MIN_FREE_BYTES), HOW_TO_FREE
        )

    /** Mensaje cuando la descarga cabe pero va justa. */
    fun tightText(c: Check): String =
        tr(
            "Va justo: la descarga ocupará hasta ~%s y hay %s libres (quedarían ~%s). Si baja de %s, la descarga se pausa sola.",
            size(c.needBytes), size(c.freeBytes), size(c.leftBytes.coerceAtLeast(0)), size(MIN_FREE_BYTES)
        )

    /** Mensaje al pausar la descarga por falta de espacio. */
    fun stoppedText(freeBytes: Long): String =
        tr(
            "Descarga de mapas en pausa: quedan solo %s libres en el móvil (mínimo %s). Lo descargado se conserva.\n\n%s Después pulsa Reanudar en Mapas.",
            size(freeBytes), size(MIN_FREE_BYTES), HOW_TO_FREE
        )

    /** Mensaje cuando no hay espacio suficiente para reanudar. */
    fun cannotResumeText(freeBytes: Long): String =
        tr(
            "Hay %s libres: para seguir descargando hacen falta al menos %s.\n\n%s",
            size(freeBytes), size(RESUME_FREE_BYTES), HOW_TO_FREE
        )

    /** ¿Hay espacio suficiente para reanudar? (freeBytes<0 = desconocido → dejarlo). */
    fun canResume(freeBytes: Long): Boolean = freeBytes < 0 || freeBytes >= RESUME_FREE_BYTES

    /** ¿Hay que pausar la descarga? (freeBytes<0 = desconocido → no). */
    fun mustStop(freeBytes: Long): Boolean = freeBytes in 0..(MIN_FREE_BYTES - 1)

    enum class Fit { OK, TIGHT, NO_SPACE, UNKNOWN }

    enum class Level { OK, LOW, CRITICAL }

    /**
     * Only check builds this; for UNKNOWN, freeBytes stays negative and size shows it as "?".
     */
    data class Check(
        val fit: Fit,
        val estimatedBytes: Long,
        val needBytes: Long,
        val freeBytes: Long,
        /** Lo que queda si se baja todo; negativo = no cabe. */
        val leftBytes: Long
    )

    /**
     * Decide durante la descarga cada cuánto (tiempo o bytes descargados)
     * consultar el espacio libre.
     */
    class Monitor(
        val everyMs: Long = 5_000,
        val everyBytes: Long = 20_000_000
    ) {
        /**
         * Long.MIN_VALUE marks never checked, so due is true on the first call, and the
         * short-circuit skips the nowMs - lastMs subtraction on that sentinel.
         */
        private var lastMs = Long.MIN_VALUE
        private var lastBytes = 0L

        /** ¿Toca consultar ahora (primera vez, o tiempo o bytes desde la última marca)? */
        fun due(nowMs: Long, downloadedBytes: Long): Boolean =
            lastMs == Long.MIN_VALUE ||
                nowMs - lastMs >= everyMs ||
                downloadedBytes - lastBytes >= everyBytes

        /**
         * due only reads state, so the caller must call mark after each real space check, or due
         * keeps returning true. For example, after a mark at 10 s with 30 MB, a call at 13 s with
         * 45 MB is not due, but one at 13 s with 50 MB is.
         */
        fun mark(nowMs: Long, downloadedBytes: Long) {
            lastMs = nowMs
            lastBytes = downloadedBytes
        }
    }
}
