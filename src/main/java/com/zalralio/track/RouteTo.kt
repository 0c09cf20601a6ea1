/*
 * Holds the fixed texts and limits for a route to a chosen point: road kind and difficulty enums
 * that map to and from string keys, a description for each combination, a straight-line distance
 * check and the summary line for a computed route. No state is kept; every function builds its
 * text from its arguments and tr. check returns a refusal reason or null, and summary turns
 * lengths and gaps into a multi-line message.
 */
package com.zalralio.track

import kotlin.math.roundToInt

/**
 * Textos y límites de las rutas hasta un punto: tipo de vía, dificultad, comprobación de la
 * distancia y resumen de la ruta calculada.
 */
object RouteTo {

    // Distancia mínima en línea recta hasta el punto, en metros.
    const val MIN_M = 50
    // Distancia máxima en línea recta hasta el punto, en kilómetros.
    const val MAX_KM = 150
    private const val GAP_M = 100

    /** Las vías que se buscan. */
    enum class Kind(val key: String, private val es: String) {
        OFFROAD("offroad", trLater("Off-road")),
        ONROAD("onroad", trLater("On-road"));

        /**
         * tr runs on every read of label, not once when the constant is built.
         */
        val label get() = tr(es)

        companion object {
            // A null or unknown key falls back to OFFROAD.
            fun of(key: String?) = values().find { it.key == key } ?: OFFROAD
        }
    }

    /** La dificultad de la ruta. */
    enum class Level(val key: String, private val es: String) {
        FACIL("facil", trLater("Fácil")),
        MEDIA("media", trLater("Media")),
        DIFICIL("dificil", trLater("Difícil")),
        EXTREMA("extrema", trLater("Extrema"));

        val label get() = tr(es)

        companion object {
            // A null or unknown key falls back to MEDIA.
            fun of(key: String?) = values().find { it.key == key } ?: MEDIA
        }
    }

    /** El nombre de la ruta ya con su dificultad. */
    fun name(kind: Kind, level: Level): String {
        val l = level.label.lowercase(L.locale)
        return if (kind == Kind.OFFROAD) tr("Ruta off-road · %s", l) else tr("Ruta on-road · %s", l)
    }

    /** Lo que admite cada dificultad. */
    fun describe(kind: Kind, level: Level): String = when (kind) {
        Kind.OFFROAD -> when (level) {
            Level.FACIL -> tr("Pistas anchas y en buen estado. Evita las pistas malas y los vados, y no mete sendas. El asfalto, solo para enlazar.")
            Level.MEDIA -> tr("Pistas y caminos de tierra de todo tipo, sin sendas. El asfalto, solo para enlazar.")
            Level.DIFICIL -> tr("Busca las pistas malas y los caminos rotos, y puede meter alguna senda. Da más rodeo para no pisar asfalto.")
            Level.EXTREMA -> tr("Sendas, trialeras y pistas malas siempre que puede. Para moto de enduro y con experiencia: comprueba que se puede pasar y que está permitido.")
        }
        Kind.ONROAD -> when (level) {
            Level.FACIL -> tr("Solo asfalto. Carreteras nacionales y principales, anchas y rápidas.")
            Level.MEDIA -> tr("Solo asfalto. Carreteras secundarias y locales; evita autovías y nacionales.")
            Level.DIFICIL -> tr("Solo asfalto. Carreteras locales y estrechas, sin autovías y dando más rodeo.")
            Level.EXTREMA -> tr("Solo asfalto. Las carreteras más pequeñas: locales, caminos y pistas asfaltadas. Sin autovías ni nacionales.")
        }
    }

    /** Por qué no se admite el punto, o null si vale. */
    fun check(straightM: Double): String? = when {
        // Both limits are inclusive: 50 m and exactly 150000 m pass, 30 m gets the too-close
        // message and 200000 m the too-far one.
        straightM < MIN_M -> tr("Ese punto está a menos de %d m de ti", MIN_M)
        // MAX_KM times 1000 puts the limit in metres to compare with straightM.
        straightM > MAX_KM * 1000.0 -> tr("Ese punto está demasiado lejos: el máximo son %d km en línea recta", MAX_KM)
        else -> null
    }

    /**
     * Resumen de la ruta: longitud, parte por tierra y si empieza o acaba lejos de la vía
     * del tipo pedido.
     */
    fun summary(kind: Kind, level: Level, lengthM: Double, unpavedM: Double, startGapM: Int, endGapM: Int): String {
        // Whole percent of unpaved length, e.g. 6000 of 8000 m gives 75. The lengthM > 0 guard
        // avoids the NaN of 0/0, which roundToInt rejects with an exception, and coerceIn caps the
        // result at 100 if unpavedM exceeds lengthM.
        val pct = if (lengthM > 0) (unpavedM / lengthM * 100).roundToInt().coerceIn(0, 100) else 0
        val sb = StringBuilder()
        sb.append(tr("%1\$s: %2\$s · %3\$d %% por tierra", name(kind, level), GroupAlerts.dist(lengthM), pct))
        // Gaps under 100 m add no line: 99 m stays silent, 100 m adds the start sentence.
        if (startGapM >= GAP_M) {
            sb.append('\n')
            sb.append(tr("Empieza a %s de ti: es la vía de ese tipo más cercana.", GroupAlerts.dist(startGapM.toDouble())))
        }
        // Same 100 m threshold for the distance between the route's end and the chosen point.
        if (endGapM >= GAP_M) {
            sb.append('\n')
            sb.append(tr("Acaba a %s del punto: no hay una vía de ese tipo más cerca.", GroupAlerts.dist(endGapM.toDouble())))
        }
        return sb.toString()
    }
}
