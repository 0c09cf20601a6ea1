/*
 * Holds the active language as one flag that set derives from a manual choice and the device
 * language. code, locale and choiceName read that flag afterwards.
 */
package com.zalralio.track

import java.util.Locale

/**
 * Idioma de la app: elección manual o autodetección a partir del idioma del móvil.
 */
object L {
    const val AUTO = ""                 // autodetectar
    const val ES = "es"
    const val EN = "en"

    /** Selección manual, en este orden: Auto, Español, English. */
    val CHOICES = listOf(AUTO, ES, EN)

    /**
     * Volatile so a value written by set on one thread is seen by reads of code and locale on
     * another. Only set can write it.
     */
    @Volatile var en = false            // idioma ACTIVO (el manual o el detectado)
        private set

    /** Código de idioma activo: siempre es o en. */
    val code get() = if (en) EN else ES

    /** Locale del idioma activo. */
    val locale get() = if (en) Locale.UK else SPANISH

    /** Idioma activo dada la elección manual y el idioma del móvil (true = inglés). */
    fun pick(choice: String?, deviceLanguage: String): Boolean = when (choice) {
        // Null, AUTO or any unknown choice falls to the else branch. That branch compares only the
        // first two lowercased letters of the device language: "CA" gives "ca" and Spanish, while
        // "de" gives English.
        ES -> false
        EN -> true
        else -> deviceLanguage.lowercase().take(2) !in SPANISH_DEVICE
    }

    /** Fija el idioma activo dada la elección del usuario. */
    fun set(choice: String?, deviceLanguage: String = Locale.getDefault().language) {
        en = pick(choice, deviceLanguage)
    }

    private val SPANISH = Locale("es", "ES")

    /** Idiomas del móvil que llevan al español: es, ca, gl (gallego), eu (vasco). */
    private val SPANISH_DEVICE = setOf("es", "ca", "gl", "eu")

    /** Nombre amigable de una opción. */
    fun choiceName(choice: String): String = when (choice) {
        ES -> "Español"
        EN -> "English"
        else -> tr("Automático: el idioma del móvil")
    }
}
