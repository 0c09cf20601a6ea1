/*
 * Translates Spanish source strings to English when L.en is set; a string missing from EN is
 * returned unchanged.
 */
package com.zalralio.track

import java.util.IllegalFormatException

/**
 * Traducción ES → EN: los textos se escriben en español en el código y, con
 * el inglés elegido, se buscan en el catálogo EN.
 *
 *   `tr("Texto")`                 → plano
 *   `tr("%d carriles", n)`        → con argumentos de formato
 *   `trLater("Texto")`            → solo marca el texto; se traduce al usarse
 */

fun tr(es: String): String = if (L.en) EN[es] ?: es else es

/**
 * If the translated pattern doesn't fit the arguments, the Spanish pattern is formatted instead.
 */
fun tr(es: String, vararg args: Any?): String = try {
    String.format(L.locale, tr(es), *args)
} catch (e: IllegalFormatException) {
    String.format(L.locale, es, *args)
}

/** Devuelve el texto tal cual: marca un texto estático que se pasará por
 *  `tr()` en cada uso. */
fun trLater(es: String): String = es
